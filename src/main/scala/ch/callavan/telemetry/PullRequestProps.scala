package ch.callavan.telemetry

import com.atlassian.bitbucket.pull.PullRequest

import ch.callavan.telemetry.TelemetryEvent.Props

case class PullRequestProps(
    instanceHost: String,
    prId: Long,
    repoSlug: String,
    projectKey: String
) {

  /**
    * A pull request claims PII (personal identifiable information) of a system and repository, not of a user.
    * To identify a pull request we combine the Bitbucket instance's hostname, the
    * repository's slug, the PR's ID and the project's key to a hash.
    *
    * @return hashed identifier
    */
  def props(): Props =
    // The hash joins slug, ID, then key, unlike the repository order; changing it changes every
    // identifier.
    Props.single(prIdentifier -> obfuscate(instanceHost + "-" + repoSlug + "-" + prId + "-" + projectKey)) ++
      RepositoryProps(instanceHost, repoSlug, projectKey).props()

}

object PullRequestProps {
  def fromPR(instanceHost: String, pullRequest: PullRequest): PullRequestProps = {
    // Slug and key come from the target repository, so a pull request from a fork counts towards
    // the destination.
    val repoProps = RepositoryProps.fromRepo(instanceHost, pullRequest.getToRef.getRepository)
    PullRequestProps(
      instanceHost,
      pullRequest.getId,
      repoProps.repoSlug,
      repoProps.projectKey
    )
  }
}
