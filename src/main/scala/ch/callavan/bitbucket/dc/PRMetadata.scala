package ch.callavan.bitbucket.dc

import java.time.Instant

trait PRMetadata {
  def title: String
  def description: String
  def isDraft: Boolean
  def isOpen: Boolean
  def createDate: Instant
  def refToExistingPR: Option[PullRequestRef]

  def allBuildSuccessful: Boolean

  /** Duration since the last update of this pull request, such as "3d", "1w", "2m", "10m2d", ...
    */
  def lastUpdate: String = "0d"

  /**
   * Defaults to false unless an implementation overrides it.
   */
  def isInMergeCheck: Boolean = false
}
