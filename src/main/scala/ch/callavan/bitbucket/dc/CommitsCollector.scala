/*
 * Turns the commits of a pull request into PlatformCommit values carrying id, message and author.
 * The pull request is fetched through PullRequestService.fetchPR, and an empty vector is returned
 * when that yields nothing. Commit authors are mapped by asAuthor, which picks a representation
 * based on the kind of Person.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.bitbucket.common
import ch.callavan.bitbucket.common.{GenericPerson, GitAuthor, PlatformCommit}
import com.atlassian.bitbucket.commit.{Commit => AtlassianCommit}
import com.atlassian.bitbucket.pull.{
  PullRequestService => AtlassianPullRequestService
}
import com.atlassian.bitbucket.user.{ApplicationUser, Person}

class CommitsCollector(
    val pullRequestService: AtlassianPullRequestService
) extends Logging {

  /**
   * Known Bitbucket accounts become platform users. Any other Person is kept as a plain git author
   * built from its name and email.
   */
  private def asAuthor(person: Person): GenericPerson = person match {
    case appUser: ApplicationUser => BitbucketUser.asPlatformUser(appUser)
    case author => GitAuthor(author.getName, author.getEmailAddress)
  }

  def collect(prRef: PRMetadata): Vector[common.PlatformCommit] = {
    PullRequestService
      .fetchPR(pullRequestService, prRef)
      .map { pr =>
        PullRequestService.findCommits(
          pullRequestService,
          pr,
          (c: AtlassianCommit) =>
            PlatformCommit(c.getId, c.getMessage, asAuthor(c.getAuthor))
        )
      }
      .getOrElse(Vector.empty)
  }
}
