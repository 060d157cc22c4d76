/*
 * Gathers the open tasks of a pull request, where open blocker-severity comments count as tasks.
 * collectTasks first looks the pull request up through PullRequestService.fetchPR and yields an
 * empty set when that lookup returns nothing. Otherwise it runs a paged comment search and reduces
 * each match to its id and text.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.bitbucket.common.TaskRef
import ch.callavan.bitbucket.dc.Utils.page
import com.atlassian.bitbucket.comment._
import com.atlassian.bitbucket.pull.{
  PullRequest,
  PullRequestService => AtlassianPullRequestService
}
import com.atlassian.bitbucket.util.PageRequest

class CommentsCollector(
    val pullRequestService: AtlassianPullRequestService,
    val commentService: CommentService
) extends Logging {

  private def openTasks(pullRequest: PullRequest): Set[TaskRef] = {
    val existingOpenTaskComments: Iterable[Comment] =
      page(limit = 999) { (pageRequest: PageRequest) =>
        // ALL anchor states keep comments on outdated diff lines, so tasks on code that has since
        // changed are still reported.
        commentService.search(
          new CommentSearchRequest.Builder(pullRequest)
            .anchorState(CommentThreadDiffAnchorState.ALL)
            .severity(CommentSeverity.BLOCKER)
            .state(CommentState.OPEN)
            .build(),
          pageRequest
        )
      }
    existingOpenTaskComments.map(c => TaskRef(c.getId, c.getText)).toSet
  }

  def collectTasks(prRef: PRMetadata): Set[TaskRef] =
    PullRequestService
      .fetchPR(pullRequestService, prRef)
      .map(openTasks)
      .getOrElse(Set.empty)
}
