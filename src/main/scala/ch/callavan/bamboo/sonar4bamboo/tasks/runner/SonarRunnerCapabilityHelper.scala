/*
 * Supplies Bamboo's capability defaults for sonar-runner: the executable name, the
 * SONAR_RUNNER_HOME variable and a fixed POSIX directory as home candidates, and one capability
 * key.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.runner

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import com.atlassian.bamboo.v2.build.agent.capability.{AbstractHomeDirectoryCapabilityDefaultsHelper, ExecutablePathUtils}

/**
 * Checks on the local filesystem for a SonarRunner installation
 */
object SonarRunnerCapabilityHelper {
  /**
   * The same key serves as both the capability key and the default capability key below, so
   * lookups and defaults agree.
   */
  val CapabilityKey = "system.builder.sor"
}

class SonarRunnerCapabilityHelper
  extends AbstractHomeDirectoryCapabilityDefaultsHelper
  with SonarCapabilityHelper {

  override def getExecutableName = ExecutablePathUtils makeBatchIfOnWindows "sonar-runner"

  override def getCapabilityKey = SonarRunnerCapabilityHelper.CapabilityKey

  /**
   * Returns null when SONAR_RUNNER_HOME is unset.
   */
  override def getEnvHome() = System getenv "SONAR_RUNNER_HOME"

  override def getPosixHome() = "/usr/share/sonar-runner/"

  override def getDefaultCapabilityKey = SonarRunnerCapabilityHelper.CapabilityKey
}
