/*
 * Fills in Bamboo's home-directory capability detection with Gradle values: the executable name,
 * the capability key, the GRADLE_HOME environment variable and a fixed POSIX home. The key lives
 * in the companion object, so both key overrides return the same string.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.gradle

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import ch.callavan.bamboo.sonar4bamboo.tasks.gradle.GradleCapabilityHelper._
import com.atlassian.bamboo.v2.build.agent.capability.{
  AbstractHomeDirectoryCapabilityDefaultsHelper,
  ExecutablePathUtils
}

object GradleCapabilityHelper {
  val CapabilityKey = "system.builder.gradle"
}

class GradleCapabilityHelper
    extends AbstractHomeDirectoryCapabilityDefaultsHelper
    with SonarCapabilityHelper {

  override def getExecutableName: String =
    ExecutablePathUtils.makeBatchIfOnWindows("gradle")

  override def getExecutableNames: Seq[String] = Seq(getExecutableName)
  override def getCapabilityKey: String        = CapabilityKey
  /**
   * System.getenv returns null when GRADLE_HOME is not set.
   */
  override def getEnvHome: String              = System.getenv("GRADLE_HOME")
  override def getPosixHome: String            = "/usr/share/gradle/"

  override def getDefaultCapabilityKey: String = GradleCapabilityHelper.CapabilityKey
}
