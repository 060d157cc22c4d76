/*
 * Runs the end step of a .NET Sonar analysis and is the counterpart of the begin task. It uses the
 * same capability helper and argument layout. In addition, it hands the build log to an
 * MsBuildLogParser and turns on the quality gate check.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.dotnet

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.MsBuilDllField
import ch.callavan.bamboo.sonar4bamboo.tasks.msbuild.MsBuildLogParser
import ch.callavan.bamboo.sonar4bamboo.tasks.{AbstractSonarTask, SonarLogParser}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

class DotNetEndAnalysisSonarTask(
                                  processService: ProcessService,
                                  capabilityContext: CapabilityContext,
                                  environmentVariableAccessor: EnvironmentVariableAccessor,
                                  customVariableContext: CustomVariableContext
                                ) extends AbstractSonarTask(
  processService, capabilityContext, environmentVariableAccessor, new DotNetCapabilityHelper, customVariableContext
) {


  /**
   * @return the dotnet.exe end command args
   */
  override protected def getCommandLineArgs(config: ConfigurationMap): Seq[String] = {
    // The layout matches the begin task and only the verb differs: for a dll path P, the arguments
    // are P then "end". Both steps therefore read the same MsBuilDllField value.
    Seq(
      config.get(MsBuilDllField),
      "end"
    )
  }

  /**
   * Option wraps a newly built parser, so the result is always Some. A new parser is created on
   * each call for the given logger.
   */
  override protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] = Option(new MsBuildLogParser(buildLogger))

  /**
   * Only the end step asks for the quality gate check.
   */
  override protected def shouldCheckQualityGates: Boolean = true
}
