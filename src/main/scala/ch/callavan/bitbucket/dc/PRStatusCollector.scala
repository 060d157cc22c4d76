package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import com.atlassian.bitbucket.pull.PullRequest
import com.atlassian.bitbucket.scm.ScmService

class PRStatusCollector(
    val pullRequestService: com.atlassian.bitbucket.pull.PullRequestService,
    val scmService: ScmService
  ) extends Logging {

  private def isPRConflicted(pullRequest: PullRequest): Boolean = {
    val mergeCommand = scmService.getPullRequestCommandFactory(pullRequest)
      .tryMerge(pullRequest)
    // Any outcome that isn't mergeable counts as conflicted.
    !mergeCommand.call().getOutcome.isMergeable
  }

  /** Determines if a pull request has conflicts when merging.
    *
    * @param prRef the pull request
    * @return false if the pull request can't be fetched; true if the merge is conflicted; false otherwise
    */
  def isConflicted(prRef: PRMetadata): Boolean = {
    val status = PullRequestService.fetchPR(pullRequestService, prRef)
      .map(isPRConflicted)
    // A pull request that can't be fetched gives false, the same as a clean merge.
    status.getOrElse(false)
  }
}
