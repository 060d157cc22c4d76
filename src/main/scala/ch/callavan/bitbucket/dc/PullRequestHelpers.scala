/*
 * Reads Bitbucket's native draft state by invoking isDraft on a pull request or isPreviousDraft on
 * an update event through Invoker, but only on hosts at build 8.17.0 or later; older hosts get
 * None.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.dc.reflection.Invoker
import com.atlassian.bitbucket.event.pull.PullRequestUpdatedEvent
import com.atlassian.bitbucket.pull.PullRequest
import com.atlassian.bitbucket.server.ApplicationPropertiesService

class PullRequestHelpers(
  applicationPropertiesService: ApplicationPropertiesService,
) {
  /**
   * Evaluated once when the helper is built, so each call reuses the version check.
   */
  val BBDraftExists: Boolean =
    HostProductInformation.atLeastBuildVersion(applicationPropertiesService, HostProductInformation.SemVer(8, 17, 0))

  def isDraftNative(pullRequest: PullRequest): Option[Boolean] = {
    Option.when(BBDraftExists) {
      Invoker.invoke(pullRequest, "isDraft")
    }
  }

  /**
   * On an older host, the pull request counts as not draft.
   */
  def isDraftNativeOrFalse(pullRequest: PullRequest): Boolean = {
    isDraftNative(pullRequest).getOrElse(false)
  }

  def isPreviousDraftNative(event: PullRequestUpdatedEvent): Option[Boolean] = {
    Option.when(BBDraftExists) {
      Invoker.invoke(event, "isPreviousDraft")
    }
  }

}
