/*
 * Helpers around Bitbucket's PullRequestService: look up a PR from stored metadata, collect its
 * distinct commits, list open PRs by target repository or by commit, read enabled merge
 * strategies, and run updates or reviewer-status changes. Each helper takes the service as a
 * parameter and keeps no state between calls. Update failures are logged and rethrown.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.bitbucket.dc.Utils.page
import com.atlassian.bitbucket.EntityOutOfDateException
import com.atlassian.bitbucket.commit.{AbstractCommitCallback, Commit}
import com.atlassian.bitbucket.pull._
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.util.PageRequest

import scala.collection.mutable
import scala.jdk.CollectionConverters._

object PullRequestService extends Logging {

  /**
    * @return None if the PR doesn't exist yet or was deleted in the mean time
    */
  def fetchPR(service: PullRequestService,
              prRef: PRMetadata): Option[PullRequest] =
    // Yields None both when the metadata holds no reference to an existing PR and when getById
    // returns null.
    for {
      ref <- prRef.refToExistingPR
      prOrNull <- Option(
        service.getById(ref.repoId, ref.pullRequestId)
      )
    } yield prOrNull

  def findCommits[T](
    service: PullRequestService,
    pullRequest: PullRequest,
    f: Commit => T
  ): Vector[T] = {
    // Ids of commits already passed to f, so a commit that the stream reports twice is mapped only
    // once.
    val seen = mutable.HashSet.empty[String]
    val buf = Vector.newBuilder[T]
    service.streamCommits(
      new PullRequestCommitsRequest.Builder(pullRequest).build(),
      new AbstractCommitCallback {
        // Returning true keeps the stream going, so every commit is visited; results keep stream
        // order.
        override def onCommit(x: Commit): Boolean = {
          if ( seen.add(x.getId) )
            buf.addOne(f(x))
          true
        }
      }
    )
    buf.result()
  }

  def findOpenPullRequests(
    service: PullRequestService,
    repository: Repository
  ): Iterable[PullRequest] =
    // Collects open PRs targeting the repository through page with 100. distinctBy on the PR id
    // drops a PR returned on more than one page and keeps its first occurrence.
    page(100) { (pageRequest: PageRequest) =>
      service.search(
        new PullRequestSearchRequest.Builder()
          .toRepositoryId(repository.getId).state(PullRequestState.OPEN)
          .build(),
        pageRequest
      )
    }.toList.distinctBy(_.getId)

  def findOpenPullRequests(
    service: PullRequestService,
    commitId: String
  ): Iterable[PullRequest] =
    // Same paging and de-duplication as the repository variant, but for open PRs containing the
    // commit.
    page(100) { (pageRequest: PageRequest) =>
      service.searchByCommit(
        new PullRequestCommitSearchRequest.Builder(commitId).state(PullRequestState.OPEN).build(),
        pageRequest
      )
    }.toList.distinctBy(_.getId)

  def mergeStrategies(service: PullRequestService, repo: Repository): (PullRequestMergeConfig, Set[MergeStrategy]) = {
    val configRequest =
      new GetPullRequestMergeConfigRequest.Builder(repo).build()
    val mergeConfig: PullRequestMergeConfig =
      service.getMergeConfig(configRequest)

    val possibleMergeStrategies =
      // Only strategies marked enabled are kept, and ids for which MergeStrategy.fromId gives None
      // are dropped. The full config is also returned to the caller.
      mergeConfig.getStrategies.asScala.filter(_.isEnabled)

    (mergeConfig, possibleMergeStrategies.flatMap(s => MergeStrategy.fromId(s.getId)).toSet)
  }

  def tryToRunPRUpdateRequest(
    service: PullRequestService,
    request: PullRequestUpdateRequest
  ): PullRequest =
    try
      service.update(request)
    catch {
      // Every case only logs and rethrows the same exception, so callers still see the original
      // type. Reviewer errors are joined as "key: localised message".
      case ex: InvalidPullRequestReviewersException =>
        error(
          "failed to change reviewers: "
            + ex.getReviewerErrors.asScala
            .map { case (msg, err) => msg + ": " + err.getLocalisedMessage }
            .mkString(", ")
        )
        throw ex
      // Logs the PR's current version next to the version the request was based on.
      case conflict: PullRequestOutOfDateException =>
        debug(
          () =>
            "failed to update PR: "
              + conflict.getPullRequest.getId
              + " with current version: "
              + conflict.getPullRequest.getVersion
              + ", "
              + "update request was for version: "
              + request.getVersion,
          conflict
        )
        throw conflict
      case ex: EntityOutOfDateException =>
        debug(
          () => "failed to update PR: " + request.getPullRequestId,
          ex
        )
        throw ex
    }

  /**
   * Sets the reviewer status via `setReviewerStatus(repoId, prId, status)`. If that method can't be linked at
   * runtime, a `PullRequestParticipantStatusRequest` is built via reflection and passed to the request-based
   * `setReviewerStatus` variant instead.
   */
  def setReviewerStatusApiCompatible(
    pullRequestService: PullRequestService,
    pullRequest: PullRequest,
    status: PullRequestParticipantStatus
  ): PullRequestParticipant = {

    // The call is addressed by the repository of the PR's target ref, not its source ref.
    val repoIdOfToRef: Int = pullRequest.getToRef.getRepository.getId
    val prId: Long = pullRequest.getId

    try {
      pullRequestService.setReviewerStatus(repoIdOfToRef, prId, status)
    } catch {
      // Raised when the (repoId, prId, status) overload is absent from the API linked at runtime.
      // The request classes are then reached by name, so this code compiles without them.
      case _ : NoSuchMethodError =>
        {
          val builderClass = Class.forName("com.atlassian.bitbucket.pull.PullRequestParticipantStatusRequest$Builder")
          val builder  = builderClass.getConstructor(classOf[Int], classOf[Long]).newInstance(repoIdOfToRef, prId)
          builderClass.getMethod("status", classOf[PullRequestParticipantStatus]).invoke(builder, status)
          val request = builderClass.getMethod("build").invoke(builder)

          val method = pullRequestService.getClass.getMethod(
            "setReviewerStatus",
            Class.forName("com.atlassian.bitbucket.pull.PullRequestParticipantStatusRequest")
          )
          method.invoke(pullRequestService, request).asInstanceOf[PullRequestParticipant]
        }
    }

  }

}
