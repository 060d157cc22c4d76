/*
 * Adds props(instanceHost) to Bitbucket repositories, projects and pull requests, each delegating
 * to its matching props case class.
 */
package ch.callavan.telemetry

import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.pull.PullRequest
import com.atlassian.bitbucket.repository.Repository

object Extensions {
  extension (repo: Repository)
    def props(instanceHost: String): Map[String, String] = RepositoryProps.fromRepo(instanceHost, repo).props()
  extension (project: Project)
    def props(instanceHost: String): Map[String, String] = ProjectProps.fromProject(instanceHost, project).props()
  extension (pr: PullRequest)
    /**
     * Identifies the pull request through its target repository, so the map also holds that
     * repository's and project's identifiers.
     */
    def props(instanceHost: String): Map[String, String] = PullRequestProps.fromPR(instanceHost, pr).props()
}
