package ch.callavan.bitbucket.common

/**
 * Review state of a pull request reviewer, shared by the supported Bitbucket platforms.
 */
enum PlatformReviewerStatus {
  /**
   * Adding a case makes existing matches over this enum non-exhaustive.
   */
  case Approved, Waiting, ChangesRequested
}
