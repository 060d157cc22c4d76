/*
 * Supplies the Maven-specific parts of a Sonar task run: the goal on the command line, extra
 * environment variables naming the Maven home, a Maven log parser, and the quality gate setting.
 * The parent class drives the run and calls these hooks. Each concrete subclass picks a Maven
 * version by passing its own capability helper to the constructor.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.tasks.AbstractSonarTask
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarLogParser
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.process.ProcessService
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

/**
 * Common parent class for Mavens tasks
 *
 */
abstract class AbstractMavenSonarTask(processService: ProcessService,
                             capabilityContext: CapabilityContext,
                             environmentVariableAccessor: EnvironmentVariableAccessor,
                             capabilityHelper: SonarCapabilityHelper,
                             customVariableContext: CustomVariableContext)
  extends AbstractSonarTask(processService,
    capabilityContext,
    environmentVariableAccessor,
    capabilityHelper,
    customVariableContext) with Logging {

  /**
   * The configuration map is not read here, so every Maven-based run gets exactly one goal,
   * sonar:sonar, and nothing else.
   */
  override def getCommandLineArgs(config: ConfigurationMap): Seq[String] = {
    Seq("sonar:sonar")
  }

  override def buildEnv(config: ConfigurationMap, taskContext: TaskContext): Map[String, String] = {
    // Copies the parent's environment into a mutable map so the two Maven keys below can be added,
    // or can replace parent values with the same names.
    val env = collection.mutable.Map(super.buildEnv(config, taskContext).toSeq: _*)
    val mavenHome = getExecutableHome(config, taskContext)
    // Both variables get the same path, e.g. a home of /usr/share/maven2/ sets MAVEN2_HOME and
    // M2_HOME to /usr/share/maven2/.
    env.update("MAVEN2_HOME", mavenHome)
    env.update("M2_HOME", mavenHome)
    env.toMap
  }

  /**
   * Always returns Some here, so Maven output is always parsed by the Maven-specific parser.
   */
  override def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] = Option(new MavenSonarLogParser(buildLogger))

  /**
   * Turns on the quality gate check for every Maven-based task.
   */
  protected override def shouldCheckQualityGates: Boolean = true
}
