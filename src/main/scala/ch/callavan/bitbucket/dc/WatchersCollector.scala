/*
 * Gathers the watchers of a pull request as platform users. It fetches the pull request, pages
 * through its watchers 999 at a time, and collects them into a set. A pull request that is not
 * found yields empty watchers.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.bitbucket.common.PRWatchers

import com.atlassian.bitbucket.watcher.{
  WatcherSearchRequest,
  WatcherService
}

private class WatchersCollector(
    val watcherService: WatcherService,
    val pullRequestService: com.atlassian.bitbucket.pull.PullRequestService
) extends Logging {

  def collect(prRef: PRMetadata): PRWatchers = {
    val optWatchers = PullRequestService
      .fetchPR(pullRequestService, prRef)
      .map { pr =>
        Utils
          .page[com.atlassian.bitbucket.watcher.Watcher](limit = 999)(
            watcherService
              .search(new WatcherSearchRequest.Builder(pr).build(), _)
          )
          .map(w => BitbucketUser.asPlatformUser(w.getUser))
          .toSet
      }
    PRWatchers(optWatchers.getOrElse(Set.empty))
  }

}
