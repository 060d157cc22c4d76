package ch.callavan.telemetry

import com.atlassian.bitbucket.repository.Repository

import ch.callavan.telemetry.TelemetryEvent.Props

/**
 * The constructor takes the slug before the key, while the hash joins them key first.
 */
case class RepositoryProps(instanceHost: String, repoSlug: String, projectKey: String) {

  /**
    * A repository claims PII (personal identifiable information) of a system, not of a user.
    * To identify a repository we combine the Bitbucket instance's hostname, the project's key
    * and the repo's slug.
    *
    * @return hashed identifier
    */
  def propValue(): String      = obfuscate(instanceHost + "-" + projectKey + "-" + repoSlug)
  def projectProps(): ProjectProps = ProjectProps(instanceHost, projectKey)
  /**
   * On a duplicate key the right-hand map wins, but the keys differ, so the repository and project
   * entries are both kept.
   */
  def props(): Props    = Props.single(repoIdentifier -> this.propValue()) ++ this.projectProps().props()
}

object RepositoryProps {
  def fromRepo(instanceHost: String, repo: Repository): RepositoryProps =
    RepositoryProps(instanceHost, repo.getSlug, repo.getProject.getKey)
}
