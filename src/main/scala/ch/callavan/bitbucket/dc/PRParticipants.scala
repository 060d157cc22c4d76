/*
 * Declares accessors for a pull request's author, its approvers, and its reviewers, both as plain
 * users and with participant status.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.bitbucket.common.PlatformPRParticipant
import ch.callavan.bitbucket.common.PlatformUser

trait PRParticipants {
  def existingReviewersWithStatus: Set[PlatformPRParticipant]
  def existingReviewers: Set[PlatformUser]
  def approvals: Set[PlatformUser]
  def author: PlatformUser
}
