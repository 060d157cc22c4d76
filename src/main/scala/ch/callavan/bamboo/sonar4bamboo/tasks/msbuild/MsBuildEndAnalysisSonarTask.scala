/*
 * Runs the MSBuild scanner's end phase as a Bamboo task: AbstractSonarTask drives the process, and
 * this class supplies only the phase argument, a log parser and the quality-gate switch.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.tasks.{SonarLogParser, AbstractSonarTask}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

/**
 * The services are passed on unchanged, along with a new MsBuildCapabilityHelper.
 */
class MsBuildEndAnalysisSonarTask(processService: ProcessService,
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
   * The configuration map is ignored, so the arguments are always the single word end, whatever
   * the task settings are.
   */
  override protected def getCommandLineArgs(config: ConfigurationMap): Seq[String] = Seq("end")

  /**
   * Errors are taken from the scanner output of this step only.
   */
  override protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] =
    // This is always Some, holding a new parser bound to the given logger on each call.
    Option(new MsBuildLogParser(buildLogger))

  /**
   * Quality gates are checked only after the end step, never after begin.
   */
  override protected def shouldCheckQualityGates: Boolean = true
}
