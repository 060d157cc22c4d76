/*
 * Common shape of a git ref: its repo, string id and immutability flag.
 */
package ch.callavan.git

trait GitRef[R] {
  def repo: R
  def id: String
  def isImmutable: Boolean
}
