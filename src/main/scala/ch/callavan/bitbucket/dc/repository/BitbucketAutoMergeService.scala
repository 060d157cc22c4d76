package ch.callavan.bitbucket.dc.repository

import java.util.Optional

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.dc.reflection.{AtlassianServiceReflectionUtils, Invoker}
import com.atlassian.bitbucket.ServiceException
import com.atlassian.bitbucket.pull.{PullRequest, PullRequestMergeRequest}
import com.atlassian.bitbucket.scope.Scope

import scala.reflect.ClassTag

/**
 * Submits auto-merge requests through Bitbucket's auto-merge services, which are looked up
 * reflectively from the host application context:
 *
 *   - `com.atlassian.bitbucket.pull.automerge.AutoMergeService`
 *   - `com.atlassian.bitbucket.pull.automerge.AutoMergeSettingsService`
 */
class BitbucketAutoMergeService extends Logging {

  /**
   * Looked up once, when this class is built; a missing bean becomes a Left holding the
   * user-facing message, which every call then returns.
   */
  private val automergeService: Either[String, Invoker[Types.AutoMergeService]] =
    AtlassianServiceReflectionUtils.getTaggedBeanFromHostApplicationContext(
      "com.atlassian.bitbucket.pull.automerge.AutoMergeService").map(_.cast[Types.AutoMergeService]).toRight(
      "Merge Action only works on Bitbucket 8.15 or newer"
    )

  private val automergeSettings: Either[String, Invoker[Types.AutoMergeSettingsService]] =
    AtlassianServiceReflectionUtils.getTaggedBeanFromHostApplicationContext(
      "com.atlassian.bitbucket.pull.automerge.AutoMergeSettingsService").map(_.cast[Types.AutoMergeSettingsService]).toRight(
      "Merge Action only works on Bitbucket 8.15 or newer"
    )

  /**
   * The settings class is turned into a ClassTag so the settings object returned by getOrDefault
   * can be wrapped and its methods called reflectively.
   */
  private val automergeSettingsTag: Option[ClassTag[Types.AutoMergeSettings]] =
    AtlassianServiceReflectionUtils.getClassFromHostApplicationContext(
      "com.atlassian.bitbucket.pull.automerge.AutoMergeSettings").map(ClassTag[Types.AutoMergeSettings](_))

  /**
   * `true` if the auto-merge service could be looked up, `false` otherwise.
   * See [[trySubmitAutoMerge]].
   */
  def isSupported(): Boolean = automergeService.isRight

  /**
   * Whether auto-merge is enabled for the given scope.
   *
   * Returns `false` if the auto-merge settings service is not available or the lookup of the settings failed.
   */
  def isEnabled(scope: Scope): Boolean =
    // Any Left, whether from a missing service or a ServiceException from getOrDefault, collapses
    // to false.
    automergeSettings.flatMap(
      srv => getOrDefault(srv, scope).map(isEnabled(_))
    ).getOrElse(false)

  /**
   * Calls `com.atlassian.bitbucket.pull.automerge.AutoMergeService`:
   *
   * {{{
   * if (automergeSrv.isSettingEnabledForPullRequest(pullRequest)) {
   *   val automergeRequestExists = automergeSrv.getAutoMergeRequest(pullRequest).isPresent
   *   if (!automergeRequestExists) {
   *     automergeSrv.submitAutoMergeRequest(createPR)
   *   }
   * }
   * }}}
   *
   * @param createPR The merge request to submit
   * @return `pr` if an auto-merge request already exists, otherwise the `PullRequest` returned by
   *         the submission; an error message if auto-merge is not enabled or a call failed.
   */
  def trySubmitAutoMerge(pr: PullRequest, createPR: PullRequestMergeRequest): Either[String, PullRequest] =
    automergeService.flatMap { srv =>
      // automergeSrv.isSettingEnabledForPullRequest(pullRequest)
      def checkEnabled: Either[String, Boolean] =
        isSettingEnabledForPullRequest(srv, pr).left.map(_.getMessage)

      // automergeSrv.getAutoMergeRequest(pullRequest).isPresent
      def getRequest: Either[String, Boolean] =
        getAutoMergeRequest(srv, pr).map(_.isPresent).left.map(_.getMessage)

      // automergeSrv.submitAutoMergeRequest(createPR)
      def submit: Either[String, PullRequest] =
        submitAutoMergeRequest(srv, createPR).left.map(_.getMessage)

      // Order matters: the setting check runs first, and an existing request is reused instead of
      // being submitted again. The first Left stops the chain.
      checkEnabled.flatMap { isEnabled =>
        if (isEnabled) {
          getRequest.flatMap { requestExists =>
            if (requestExists) {
              // The caller gets the original pr back, not a refreshed one, when a request already
              // exists.
              Right(pr)
            } else {
              submit
            }
          }
        } else {
          Left("Enable the Bitbucket Auto-Merge settings to use the merge action")
        }
      }
    }

  /**
   * All Bitbucket auto-merge types are plain AnyRef, so this class needs none of them at compile
   * time; calls go through Invoker by method name.
   */
  private object Types {
    type AutoMergeService = AnyRef

    type AutoMergeRequest = AnyRef

    type AutoMergeSettings = AnyRef

    type AutoMergeSettingsService = AnyRef
  }

  private def logServiceException(e: ServiceException): Unit = {
    error("caught Bitbucket exception from reflective operation", e)
  }

  private def isSettingEnabledForPullRequest(srv: Invoker[Types.AutoMergeService],
                                             pr: PullRequest): Either[ServiceException, Boolean] =
    // Only a ServiceException is turned into a Left; the handler returns None for any other
    // throwable.
    srv.invokeErr(logServiceException)("isSettingEnabledForPullRequest", pr) {
      case e: ServiceException => Some(e)
      case _ => None
    }

  private def getAutoMergeRequest(srv: Invoker[Types.AutoMergeService],
                                  pr: PullRequest): Either[ServiceException, Optional[Types.AutoMergeRequest]] =
    srv.invokeErr(logServiceException)("getAutoMergeRequest", pr) {
      case e: ServiceException => Some(e)
      case _ => None
    }

  private def submitAutoMergeRequest(srv: Invoker[Types.AutoMergeService],
                                     createPR: PullRequestMergeRequest): Either[ServiceException, PullRequest] =
    srv.invokeErr(logServiceException)("submitAutoMergeRequest", createPR) {
      case e: ServiceException => Some(e)
      case _ => None
    }

  // AutoMergeSettings settings = autoMergeSettingsService.getOrDefault(scope);
  private def getOrDefault(srv: Invoker[Types.AutoMergeSettingsService],
                           scope: Scope): Either[ServiceException, Invoker[Types.AutoMergeSettings]] = {
    val settings: Either[ServiceException, Types.AutoMergeSettings] =
      srv.invokeErr(logServiceException)("getOrDefault", scope) {
        case e: ServiceException => Some(e)
        case _ => None
      }
    // Wraps the returned settings so isEnabled can be invoked on them by name.
    settings.map(s => Invoker.tagged(automergeSettingsTag.get, s))
  }

  // settings.isEnabled()
  private def isEnabled(srv: Invoker[Types.AutoMergeSettings]): Boolean =
    srv.invoke[Boolean]("isEnabled")

}
