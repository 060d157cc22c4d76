package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import java.io.File

import ch.callavan.bamboo.sonar4bamboo.Logging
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
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext
import org.apache.commons.lang.SystemUtils

class Maven3SonarTask(
    processService: ProcessService,
    capabilityContext: CapabilityContext,
    environmentVariableAccessor: EnvironmentVariableAccessor,
    customVariableContext: CustomVariableContext)
    extends AbstractSonarTask(
      processService,
      capabilityContext,
      environmentVariableAccessor,
      new Maven3CapabilityHelper,
      customVariableContext)
    with Logging {

  override def getCommandLineArgs(config: ConfigurationMap): Seq[String] =
// The "maven" part of the goal name as well as the sonar part itself can be omitted as long as the plugin can be properly resolved.
// Therefore we need to specify the group id and the artifact id of the sonar plugin manually.
// Do NOT specify a version here!
    Seq("org.sonarsource.scanner.maven:sonar-maven-plugin:sonar")

  override def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser] =
    Option(new MavenSonarLogParser(buildLogger))

  override protected def shouldCheckQualityGates: Boolean = true

  override def getExecutablePath(config: ConfigurationMap,
                                 taskContext: TaskContext): String = {
    // Outside Windows the base lookup is used unchanged.
    if (SystemUtils.IS_OS_WINDOWS) {
// on Windows mvn might come with an extension (e.g. *.bat)
// also on Windows the binaries of maven are in the root of the Maven base. (in a bin folder)
      val home: String = getExecutableHome(config, taskContext)
      // Candidates in order: home/mvn.cmd, home/mvn.bat, home/bin/mvn.cmd, home/bin/mvn.bat, so
      // the home root wins over bin and .cmd over .bat.
      val paths: Seq[File] = determineWindowsPath(home) ++ determineWindowsPath(
        home,
        "bin")
      searchExecutable(home, paths, taskContext)
    } else {
      super.getExecutablePath(config, taskContext)
    }
  }

  def determineWindowsPath(executableHome: String,
                           path: String = ""): Seq[File] = {
    // Example: home "C:\maven" with path "bin" gives "C:\maven\bin\mvn", which the next lines
    // extend to "C:\maven\bin\mvn.cmd" and "C:\maven\bin\mvn.bat".
    val pathToExecutable = Seq(executableHome, path, "mvn").mkString(File.separator)
    val pathAsCmd        = pathToExecutable + ".cmd"
    val pathAsBat        = pathToExecutable + ".bat"
    Seq(new File(pathAsCmd), new File(pathAsBat))
  }

}
