/*
 * Runs the Gradle sonarqube task through the shared Sonar task base. It supplies the arguments, a
 * Gradle log parser and the executable path, and turns on quality-gate checks. Before building the
 * arguments, it rejects configurations that still carry the deprecated plugin flag set to false.
 * The executable is either the Gradle capability resolved by the parent or a wrapper script when
 * the wrapper option is on.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.gradle

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.{
  GradleWrapperLocation,
  UseGradleWrapper,
  UseNewGradleSonarQubePluginDeprecated
}
import ch.callavan.bamboo.sonar4bamboo.tasks.{
  AbstractSonarTask,
  SonarLogParser
}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{
  EnvironmentVariableAccessor,
  ProcessService
}
import com.atlassian.bamboo.task.{TaskContext, TaskException}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext
import org.apache.commons.lang.SystemUtils

/**
  * A task to start gradle with the sonarqube task
  */
class GradleSonarTask(
    processService: ProcessService,
    capabilityContext: CapabilityContext,
    environmentVariableAccessor: EnvironmentVariableAccessor,
    customVariableContext: CustomVariableContext)
    extends AbstractSonarTask(
      processService,
      capabilityContext,
      environmentVariableAccessor,
      new GradleCapabilityHelper,
      customVariableContext) {

  override protected def getCommandLineArgs(
      config: ConfigurationMap): Seq[String] = {
    // This check runs first, so an old configuration fails the task before any command is
    // assembled.
    throwOnOldUnsupportedSonarRunnerConfig(config)
    Seq("sonarqube", "--info")
  }

  override protected def getLogParser(
      buildLogger: BuildLogger): Option[SonarLogParser] =
    Option(new GradleSonarLogParser(buildLogger))

  override protected def getExecutablePath(config: ConfigurationMap,
                                           taskContext: TaskContext): String = {
    // With the wrapper off, the parent resolves the capability path. With the wrapper on and no
    // location key, the parent is also used. With the wrapper on and location "", the result is
    // ./gradlew, or ./gradlew.bat on Windows. With the wrapper on and location "tools/gradlew",
    // that string is returned as is.
    if (config.getAsBoolean(UseGradleWrapper)) {
      Option(config.get(GradleWrapperLocation)) match {
        case Some(gradleWPath) => // custom location of gradle wrapper
          if (gradleWPath.isEmpty) getDefaultGradleWrapper
          else gradleWPath
        case None =>
          super.getExecutablePath(config, taskContext) // gradle wrapper capability
      }
    } else {
      super.getExecutablePath(config, taskContext)
    }
  }

  private def getDefaultGradleWrapper =
    if (SystemUtils.IS_OS_WINDOWS) {
      "./gradlew.bat"
    } else {
      "./gradlew"
    }

  override protected def shouldCheckQualityGates: Boolean = true

  private def throwOnOldUnsupportedSonarRunnerConfig(
      config: ConfigurationMap): Unit = {
    val sonarConfig =
      config.get(UseNewGradleSonarQubePluginDeprecated)
    // A missing key (null) passes, so new configurations and those set to true go through. Only a
    // stored value that getAsBoolean reads as false throws.
    if (null != sonarConfig && !config.getAsBoolean(
          UseNewGradleSonarQubePluginDeprecated)) {
      throw new TaskException(
        "Gradle sonarRunner is not supported anymore.\n" +
          "Read the migration guide: https://docs.example/migration-guide\n" +
          "Contact https://support.example/contact if you need assistance"
      )
    }
  }

}
