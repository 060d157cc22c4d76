/*
 * Tells Bamboo's home-directory capability detection how to find a sonar-scanner install: the
 * executable name, the capability key, a home path taken from the environment and a fixed POSIX
 * path. The task and its configurator both build one of these, so they share the key held in the
 * companion object.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.scanner

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import com.atlassian.bamboo.v2.build.agent.capability.{
  AbstractHomeDirectoryCapabilityDefaultsHelper,
  ExecutablePathUtils
}

object SonarScannerCapabilityHelper {
  /**
   * Both getCapabilityKey and getDefaultCapabilityKey return this value, so the detected and the
   * default capability always match.
   */
  val CapabilityKey: String = "system.builder.sos"
}

class SonarScannerCapabilityHelper
    extends AbstractHomeDirectoryCapabilityDefaultsHelper
    with SonarCapabilityHelper {
  override def getExecutableName: String =
    // On Windows the batch form of "sonar-scanner" is used; on other systems the plain name is
    // kept.
    ExecutablePathUtils.makeBatchIfOnWindows("sonar-scanner")

  override def getExecutableNames: Seq[String] = Seq(getExecutableName)

  override def getCapabilityKey: String =
    SonarScannerCapabilityHelper.CapabilityKey

  /**
   * This is null when SONAR_SCANNER_HOME is not set in the environment.
   */
  override def getEnvHome: String = System.getenv("SONAR_SCANNER_HOME")

  override def getPosixHome: String = "/usr/share/sonar-scanner/"

  override def getDefaultCapabilityKey: String =
    SonarScannerCapabilityHelper.CapabilityKey
}
