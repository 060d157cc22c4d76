/*
 * Pairs a from and a to commit SHA, both typed by R.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.git.CommitSha

trait CommitRefs[R] {
  def from: CommitSha[R]
  def to: CommitSha[R]
}
