/*
 * Classifies a server URL as one of two hosted cloud addresses by prefix.
 */
package ch.callavan.sonar

object SonarServer {
  val sonarCloudEUUrl = "https://sonarcloud.io"
  val sonarCloudUSUrl = "https://sonarqube.us"

  def isSonarCloud(serverUrl: String): Boolean =
    // A prefix match accepts trailing paths but is case-sensitive.
    serverUrl.startsWith(sonarCloudEUUrl) || serverUrl.startsWith(sonarCloudUSUrl)
}
