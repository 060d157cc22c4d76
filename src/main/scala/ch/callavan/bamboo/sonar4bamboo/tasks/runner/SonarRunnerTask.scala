/*
 * Runs sonar-runner as a Bamboo task by plugging runner-specific parts into AbstractSonarTask.
 * These are a SonarRunnerCapabilityHelper to locate the executable, no extra command-line
 * arguments, a SonarRunnerLogParser over the build log, and quality-gate checking switched on.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.runner

import ch.callavan.bamboo.sonar4bamboo.tasks.{AbstractSonarTask, SonarLogParser, SonarRunnerLogParser}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

/**
 * A new capability helper is built for each task instance instead of being shared.
 */
class SonarRunnerTask(processService: ProcessService,
                       capabilityContext: CapabilityContext,
                       environmentVariableAccessor: EnvironmentVariableAccessor,
                       customVariableContext: CustomVariableContext)
  extends AbstractSonarTask(processService,
    capabilityContext,
    environmentVariableAccessor,
    new SonarRunnerCapabilityHelper,
    customVariableContext) {

  /**
   * The configuration is ignored, so this task adds no arguments of its own.
   */
  override protected def getCommandLineArgs(config: ConfigurationMap): Seq[String] = Seq.empty

  /**
   * Option around a freshly built object is always Some, so a parser is always supplied.
   */
  override def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] = Option(new SonarRunnerLogParser(buildLogger))

  /**
   * The process output has to be parsed to find out if the quality gate was not met.
   *
   * @return true
   */
  override protected def shouldCheckQualityGates: Boolean = true
}
