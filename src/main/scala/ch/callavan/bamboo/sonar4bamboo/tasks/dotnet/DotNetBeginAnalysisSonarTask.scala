/*
 * Runs the begin step of a .NET Sonar analysis through the shared AbstractSonarTask flow, using
 * the dotnet capability helper. It only supplies the command arguments, returns no log parser and
 * turns off the quality gate check. The matching end task turns both of those on.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.dotnet

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.MsBuilDllField
import ch.callavan.bamboo.sonar4bamboo.tasks.{AbstractSonarTask, SonarLogParser}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

class DotNetBeginAnalysisSonarTask(
                                    processService: ProcessService,
                                    capabilityContext: CapabilityContext,
                                    environmentVariableAccessor: EnvironmentVariableAccessor,
                                    customVariableContext: CustomVariableContext
                                  ) extends AbstractSonarTask(
  processService, capabilityContext, environmentVariableAccessor, new DotNetCapabilityHelper, customVariableContext
) {

  /**
   * @return the dotnet.exe begin command args
   */
  override protected def getCommandLineArgs(config: ConfigurationMap): Seq[String] = {
    // For a configured value such as "C:\tools\scanner.dll", the arguments are that path followed
    // by "begin". The path must come first because dotnet runs the dll it is given.
    Seq(
      config.get(MsBuilDllField),
      "begin"
    )
  }

  /**
   * Returns None, unlike the end task, which returns an MsBuildLogParser.
   */
  override protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] = None

  /**
   * This is false here and true in the end task.
   */
  override protected def shouldCheckQualityGates: Boolean = false
}
