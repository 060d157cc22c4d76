/*
 * Helpers for the Bitbucket integration: they read approvals, build a PullRequestRef, derive
 * hashed repository and pull-request keys for telemetry, look up the default branch's latest
 * commit and match a Bitbucket ref against a GitRef. Several helpers cast a CommitRefs to
 * PRMetadata, so callers must pass values that are both.
 */
package ch.callavan.bitbucket

import ch.callavan.git.{BranchRef, CommitSha, GitRef, TagRef}
import ch.callavan.telemetry.{PullRequestProps, TelemetryContext}
import com.atlassian.bitbucket.pull.PullRequest
import com.atlassian.bitbucket.repository._
import com.atlassian.bitbucket.user.ApplicationUser

import scala.jdk.CollectionConverters._

package object dc {

  val COMMON_PACKAGE = "ch.callavan.atlassian"
  val PACKAGE_NAME = "ch.callavan.bitbucket.dc"

  def getApprovals(pr: PullRequest): Set[ApplicationUser] =
    // Collecting into a Set drops duplicate users.
    pr.getReviewers.asScala.filter(_.isApproved).map(_.getUser).toSet

  /**
   * All fields come from the target (to) repository.
   */
  def asPullRequestRef(pr: PullRequest): PullRequestRef = {
    val repo = pr.getToRef.getRepository
    PullRequestRef(
      repositoryId = repo.getId,
      pullRequestId = pr.getId,
      projectKey = repo.getProject.getKey,
      repoSlug = repo.getSlug
    )
  }

  /**
   * Project key, id and slug are joined without separators and passed through hashCode, so
   * different triples can give the same key.
   */
  def anonymizedRepoKey(repo: Repository): String =
    (repo.getProject.getKey + repo.getId.toString + repo.getSlug).hashCode.toString

  def defaultBranchLatestCommit(
    repo: Repository,
    refs: RefService
  ): CommitSha[Repository] =
    CommitSha[Repository](refs.getDefaultBranch(repo).getLatestCommit, repo)

  def maybeDefaultBranchLatestCommit(
    repo: Repository,
    refs: RefService
  ): Option[CommitSha[Repository]] =
    // Only NoDefaultBranchException becomes None; any other exception propagates.
    try {
      Some(defaultBranchLatestCommit(repo, refs))
    } catch {
      case _: NoDefaultBranchException =>
        None
    }

  /**
   * With no existing pull request, the id part adds no characters to the hashed string.
   */
  def anonymizedPRKey(pr: CommitRefs[Repository]): String =
    (pr.to.repo.getProject.getKey + pr.asInstanceOf[PRMetadata].refToExistingPR.map(_.pullRequestId).mkString + pr.to.repo.getSlug).hashCode.toString

  def anonymizedRepoKey(pr: CommitRefs[Repository]): String =
    anonymizedRepoKey(pr.to.repo)

  def props(pr: CommitRefs[Repository], ctx: TelemetryContext): PullRequestProps =
    // The pull request id is -1 when refToExistingPR is empty.
    PullRequestProps(
      ctx.instanceHost,
      pr.asInstanceOf[PRMetadata].refToExistingPR.fold(-1L)(_.pullRequestId),
      pr.to.repo.getSlug,
      pr.to.repo.getProject.getKey
    )

  /**
   * A commit sha never matches; branches and tags match only when the type and id agree.
   */
  def isEqual(ref: MinimalRef, other: GitRef[_]): Boolean = {
    other match {
      case CommitSha(_, _) => false
      case BranchRef(branch, _) => ref.getType == StandardRefType.BRANCH && ref.getId == branch
      case TagRef(tag, _) => ref.getType == StandardRefType.TAG && ref.getId == tag
    }
  }
}
