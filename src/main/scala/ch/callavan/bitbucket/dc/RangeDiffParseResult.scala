package ch.callavan.bitbucket.dc

import ch.callavan.git.FileDiffInfo

/** Data class for a parsed 'git range-diff' output. Assuming that all commits and changes were
  * correctly parsed.
  *
  * The source or destination commit range is NOT the combination of *Commits fields, as these
  * fields only describe the GIT range-diff-output, while the source or destination range could
  * also include e.g. equal commits.
  */
case class RangeDiffParseResult(
    equalCommits: IndexedSeq[(String, String)] = IndexedSeq.empty,
    removedCommits: IndexedSeq[String] = IndexedSeq.empty,
    addedCommits: IndexedSeq[String] = IndexedSeq.empty,
    modifiedCommits: IndexedSeq[String] = IndexedSeq.empty,
    modifiedPaths: Set[FileDiffInfo] = Set.empty,
    lines: String = "",
) {

  /** @return the removed commits followed by the added commits. */
  def commitsWithChanges: Seq[String] =
    // Order is kept: all removed commits come first, then the added ones. Modified and equal
    // commits are not included.
    removedCommits ++ addedCommits

  /** @return true if the range was updated in terms of exchanged commits or modified paths.
    */
  def rangeUpdated: Boolean =
    (removedCommits.nonEmpty
      || addedCommits.nonEmpty
      || modifiedPaths.nonEmpty)
}
