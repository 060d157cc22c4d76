/*
 * Describes the .NET Sonar scanner capability. It accepts two executable names and defaults the
 * Windows home to `C:\SonarQube\bin`, with no POSIX home. It uses `system.builder.msbuild` as both
 * the capability key and the default key.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import ch.callavan.bamboo.sonar4bamboo.tasks.msbuild.MsBuildCapabilityHelper._
import com.atlassian.bamboo.v2.build.agent.capability.AbstractHomeDirectoryCapabilityDefaultsHelper

class MsBuildCapabilityHelper extends AbstractHomeDirectoryCapabilityDefaultsHelper with SonarCapabilityHelper {
  override def getExecutableName: String = "SonarScanner.MSBuild.exe"

  // both the SonarQube Scanner for .NET and the older runner executable are supported
  override def getExecutableNames: Seq[String] = Seq(
    getExecutableName,
    "MSBuild.SonarQube.Runner.exe"
  )

  override def getCapabilityKey: String = CapabilityKey

  override def getEnvHome: String = "C:\\SonarQube\\bin"

  override def getPosixHome: String = null

  override def getDefaultCapabilityKey: String = CapabilityKey
}

object MsBuildCapabilityHelper {
  /**
   * Shared through the wildcard import, so both key methods return this one value.
   */
  val CapabilityKey: String = "system.builder.msbuild"
}
