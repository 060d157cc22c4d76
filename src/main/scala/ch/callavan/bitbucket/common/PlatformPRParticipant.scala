/*
 * Pairs a pull-request participant with their review status, with boolean checks for approved,
 * waiting or changes-requested.
 */
package ch.callavan.bitbucket.common

final case class PlatformPRParticipant(user: PlatformUser, status: PlatformReviewerStatus) {
  def isApproved: Boolean = status == PlatformReviewerStatus.Approved
  def isWaiting: Boolean = status == PlatformReviewerStatus.Waiting
  def isChangesRequested: Boolean = status == PlatformReviewerStatus.ChangesRequested
}
