package ch.callavan.telemetry

import com.atlassian.bitbucket.project.Project

import ch.callavan.telemetry.TelemetryEvent.Props

case class ProjectProps(instanceHost: String, projectKey: String) {

  /**
    * A project claims PII (personal identifiable information) of a system, not of a user.
    * To identify a project we combine the Bitbucket instance's hostname and the project's key.
    *
    * @return hashed identifier
    */
  def propValue(): String   = obfuscate(instanceHost + "-" + projectKey)
  /**
   * Holds one entry under the projectIdentifier key; reordering the hash input changes every
   * emitted identifier.
   */
  def props(): Props = Props.single(projectIdentifier -> this.propValue())
}

object ProjectProps {
  def fromProject(instanceHost: String, project: Project): ProjectProps =
    ProjectProps(instanceHost, project.getKey)
}
