/*
 * Pairs a source ref with a destination branch ref, both typed by R.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.git.{BranchRef, SourceRef}

trait BranchRefs[R] {
  def source: SourceRef[R]
  def destination: BranchRef[R]
}
