/*
 * Builds sets of git references for Bitbucket pull requests. It converts between live Repository
 * objects and PlatformRepository keys made of project key and slug. The previousDiff methods turn
 * rescope and update events into key-based refs for the diff as it stood before the change.
 * hydrate later resolves those keys back into repositories, and refs reads the current latest
 * commit on each side of a pull request.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.bitbucket.common.PlatformRepository
import ch.callavan.git.{BranchRef, CommitSha, SourceRef}
import com.atlassian.bitbucket.event.pull.{PullRequestRescopedEvent, PullRequestUpdatedEvent}
import com.atlassian.bitbucket.pull.{PullRequest, PullRequestRef}
import com.atlassian.bitbucket.repository.Repository

object DCPRGitRefs {

  /**
   * Yields None if any lookup returns None; the for-comprehension stops at the first missing
   * repository and skips the remaining lookups.
   */
  def hydrate(
    refs: BranchRefs[PlatformRepository],
    lookup: PlatformRepository => Option[Repository]
  ): Option[PRGitRefs[Repository]] =
    for {
      fromRepo <- lookup(refs.from.repo)
      toRepo <- lookup(refs.to.repo)
      sourceRepo <- lookup(refs.source.repo)
      destRepo <- lookup(refs.destination.repo)
    } yield PRGitRefs(
      CommitSha(refs.from.id, fromRepo),
      CommitSha(refs.to.id, toRepo),
      SourceRef.unsafe(refs.source.id, sourceRepo),
      BranchRef.unsafe(refs.destination.id, destRepo)
    )

  def refs(pullRequest: PullRequest): CommitRefs[Repository] = {
    val fromRef = pullRequest.getFromRef
    val toRef = pullRequest.getToRef
    // Each commit is paired with its own side's repository, so the two sides keep distinct
    // repositories when they differ.
    new CommitRefs[Repository] {
      override val from: CommitSha[Repository] =
        CommitSha(fromRef.getLatestCommit, fromRef.getRepository)
      override val to: CommitSha[Repository] =
        CommitSha(toRef.getLatestCommit, toRef.getRepository)
    }
  }

  def previousDiff(event: PullRequestRescopedEvent): PRGitRefs[PlatformRepository] = {
    val pr: PullRequest = event.getPullRequest
    val fromRef: PullRequestRef = pr.getFromRef
    val toRef: PullRequestRef = pr.getToRef
    val fromRepo = serial(fromRef.getRepository)
    // When both refs share a repository id, fromRepo is reused rather than building an equal key a
    // second time.
    val toRepo =
      if (fromRef.getRepository.getId == toRef.getRepository.getId) fromRepo
      else serial(toRef.getRepository)

    // Commits come from the event's previous hashes, while both ref ids come from the pull
    // request's current refs.
    PRGitRefs(
      CommitSha(event.getPreviousFromHash, fromRepo),
      CommitSha(event.getPreviousToHash, toRepo),
      SourceRef.unsafe(pr.getFromRef.getId, fromRepo),
      BranchRef.unsafe(pr.getToRef.getId, toRepo)
    )
  }

  def previousDiff(event: PullRequestUpdatedEvent): PRGitRefs[PlatformRepository] = {
    val pr: PullRequest = event.getPullRequest
    val fromRef: PullRequestRef = pr.getFromRef
    val toRef: PullRequestRef = pr.getToRef
    val fromRepo = serial(fromRef.getRepository)
    val toRepo =
      if (fromRef.getRepository.getId == toRef.getRepository.getId) fromRepo
      else serial(toRef.getRepository)

    // The source commit is the current latest commit, while both the target commit and the target
    // branch id come from the event's previous target branch.
    PRGitRefs(
      CommitSha(pr.getFromRef.getLatestCommit, fromRepo),
      CommitSha(event.getPreviousToBranch.getLatestCommit, toRepo),
      SourceRef.unsafe(pr.getFromRef.getId, fromRepo),
      BranchRef.unsafe(event.getPreviousToBranch.getId, toRepo)
    )
  }

  private def serial(repo: Repository): PlatformRepository =
    PlatformRepository(repo.getProject.getKey, repo.getSlug)

}
