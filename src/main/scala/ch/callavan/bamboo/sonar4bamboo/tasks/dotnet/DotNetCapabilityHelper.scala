/*
 * Describes how the dotnet executable is located on an agent. It uses the capability key
 * system.builder.dotnet, accepts the names dotnet.exe or dotnet, and has a default home under
 * Program Files. Each dotnet task and the configurator creates its own instance.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.dotnet

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import com.atlassian.bamboo.v2.build.agent.capability.AbstractHomeDirectoryCapabilityDefaultsHelper

object DotNetCapabilityHelper {
  val CapabilityKey: String = "system.builder.dotnet"
}

class DotNetCapabilityHelper extends AbstractHomeDirectoryCapabilityDefaultsHelper with SonarCapabilityHelper {

  override def getExecutableName: String = "dotnet.exe"

  /**
   * The Windows name comes first, followed by the bare name.
   */
  override def getExecutableNames: Seq[String] = Seq(getExecutableName, "dotnet")

  override def getCapabilityKey: String = DotNetCapabilityHelper.CapabilityKey

  override def getEnvHome: String = "C:\\Program Files\\dotnet"
  override def getPosixHome: String = null
  override def getDefaultCapabilityKey: String = DotNetCapabilityHelper.CapabilityKey
}
