/*
 * Base trait for REST resources built on one RestResponses instance: it exposes that instance's
 * response type as R, re-exports its response helpers so subclasses can call them directly, and
 * provides the instance as a given. The noSuch helpers build NotFoundException values from i18n
 * keys with the identifiers filled in; callers turn them into responses with getResponse.
 */
package ch.callavan.bitbucket.dc.rest

import ch.callavan.utils.ee.rs.{NotFoundException, RestResponses}
import com.atlassian.bitbucket.i18n.I18nService

trait RestResource(i18nService: I18nService, restResponses: RestResponses) {

  /**
   * R depends on this specific restResponses instance, so blocks must return that instance's
   * Response type.
   */
  protected type R = restResponses.Response

  // response helpers are forwarded to the underlying RestResponses
  export restResponses.{noContentNoCache, forbidden, notFound, okNoCache, asResponseBuilder, okJ, notModified, from,
    asResponseBuilderWithStatus, badRequestJson, unauthorized, failedResponse, statusJ, responseFromTyped,
    internalError, noContent, badRequest, accepted}

  given RestResponses = restResponses

  protected def noSuchUserException(name: String) =
    NotFoundException(i18nService.getMessage("bitbucket.rest.nosuchuser", name))

  protected def noSuchGroupException(name: String) =
    NotFoundException(i18nService.getMessage("bitbucket.rest.nosuchgroup", name))

  protected def noSuchProjectException(projectKey: String) =
    NotFoundException(i18nService.getMessage("bitbucket.rest.nosuchproject", projectKey))

  protected def noSuchRepoException(projectKey: String, repositorySlug: String) =
    NotFoundException(i18nService.getMessage("bitbucket.rest.nosuchrepo", projectKey, repositorySlug))

  protected def noSuchRepoException(repoId: Int) =
    // Unlike the other helpers, this message is a fixed string rather than an i18n lookup.
    NotFoundException(s"Repository with id $repoId does not exist")

  protected def noSuchPullRequestException(projectKey: String, repositorySlug: String, pullRequestId: Long) =
    // The message arguments are ordered pull request id, project key, slug.
    NotFoundException(i18nService.getMessage("bitbucket.rest.nosuchpullrequest", pullRequestId, projectKey, repositorySlug))

  protected def noSuchCommentException(commentId: Long) =
    NotFoundException(i18nService.getMessage("bitbucket.rest.nosuchcomment", commentId))

}
