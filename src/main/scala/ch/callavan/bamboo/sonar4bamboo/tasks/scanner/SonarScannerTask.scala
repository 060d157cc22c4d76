/*
 * Runs sonar-scanner as a Bamboo task by filling in the hooks of AbstractSonarTask. The scanner
 * capability helper tells the base class which executable and capability to use. No extra
 * arguments are added, output is parsed by SonarScannerLogParser, and quality gates are checked
 * after the run.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.scanner

import ch.callavan.bamboo.sonar4bamboo.tasks.{
  AbstractSonarTask,
  SonarLogParser,
  SonarScannerLogParser
}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{
  EnvironmentVariableAccessor,
  ProcessService
}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

class SonarScannerTask(
    processService: ProcessService,
    capabilityContext: CapabilityContext,
    environmentVariableAccessor: EnvironmentVariableAccessor,
    customVariableContext: CustomVariableContext)
    extends AbstractSonarTask(
      processService,
      capabilityContext,
      environmentVariableAccessor,
      new SonarScannerCapabilityHelper(),
      customVariableContext
    ) {

  /**
   * Adds no arguments of its own, whatever the configuration map holds.
   */
  override protected def getCommandLineArgs(config: ConfigurationMap): Seq[String] =
    Seq.empty

  override def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] =
    // A new parser is made on each call and bound to the given logger, so the Option is never
    // empty.
    Option(new SonarScannerLogParser(buildLogger))

  /**
   * Turned on for every scanner run.
   */
  override protected def shouldCheckQualityGates: Boolean = true

}
