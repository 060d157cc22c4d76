/*
 * Derives a commit's id from its sha, and its title from the first message line or an empty
 * string.
 */
package ch.callavan.bitbucket.common

trait BasicCommit {
  def sha: String
  def message: String

  def id: String = sha
  def title: String = message.linesIterator.nextOption().getOrElse("")
}
