/*
 * Runs the .NET Sonar scanner with only the `begin` argument, using the shared process execution
 * of `AbstractSonarTask` and `MsBuildCapabilityHelper` to locate the executable. It supplies no
 * log parser and skips the quality gate check.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.tasks.{SonarLogParser, AbstractSonarTask}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

class MsBuildBeginAnalysisSonarTask(processService: ProcessService,
                                    capabilityContext: CapabilityContext,
                                    environmentVariableAccessor: EnvironmentVariableAccessor,
                                    customVariableContext: CustomVariableContext)
  extends AbstractSonarTask(
    processService,
    capabilityContext,
    environmentVariableAccessor,
    new MsBuildCapabilityHelper,
    customVariableContext
  ) {

  /**
   * The argument list is fixed; nothing from the task configuration is read.
   */
  override protected def getCommandLineArgs(config: ConfigurationMap): Seq[String] = Seq("begin")

  /**
   * `None` means the scanner output of this step is not parsed for errors.
   */
  override protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] = None

  override protected def shouldCheckQualityGates: Boolean = false
}
