/*
 * Base of the analysis tasks: a subclass supplies the scanner arguments, an optional log parser
 * and whether quality gates are checked. execute reads the runtime map that the runtime provider
 * filled before the task and replays its preparation log. It then skips or fails the task on the
 * skip or error entry before any process starts. runAnalysis builds the command from the
 * capability's executable, the subclass arguments, the sonar.* runtime values and the additional
 * properties, and runs it. On exit code 0 it records the dashboard URL and hands over to the
 * quality gate check.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.qgstatus.QgStatusBuildBreaker
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarClientImpl
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.telemetry.events.TelemetryEvents
import ch.callavan.bamboo.sonar4bamboo.{Logging, Util}
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ExternalProcessBuilder, ProcessService}
import com.atlassian.bamboo.task.{TaskContext, TaskException, TaskResult, TaskResultBuilder, TaskType}
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext
import org.springframework.beans.factory.annotation.Autowired

import java.io.{File, FileInputStream}
import java.util.Properties
import scala.jdk.CollectionConverters._
import scala.util.Using

/**
 * Runs a SonarQube analysis with the executable of its capability helper: the analysis parameters
 * come from the runtime provider and the task's additional properties; after a successful analysis
 * the quality gate is checked when asked, and the dashboard URL is recorded on the build result.
 */
abstract class AbstractSonarTask(
  processService: ProcessService,
  capabilityContext: CapabilityContext,
  environmentVariableAccessor: EnvironmentVariableAccessor,
  capabilityHelper: SonarCapabilityHelper,
  customVariableContext: CustomVariableContext
) extends TaskType with Logging {

  /** Handed in by the plug-in system's autowiring. */
  @Autowired(required = false)
  var telemetryEvents: TelemetryEvents = _

  /**
   * These arguments follow the executable directly. Their last one decides in analysisParameters
   * how the sonar values are written.
   */
  protected def getCommandLineArgs(config: ConfigurationMap): Seq[String]

  protected def getLogParser(buildLogger: BuildLogger): Option[SonarLogParser]

  protected def shouldCheckQualityGates: Boolean

  /**
   * withTaskLogging writes any non-fatal exception to the build log and rethrows it, including the
   * TaskException for a missing capability or executable.
   */
  override def execute(taskContext: TaskContext): TaskResult = Logging.withTaskLogging(taskContext) {
    val runtime = taskContext.getRuntimeTaskContext.asScala.toMap
    runtime.get(PreparationLog).foreach(_.linesIterator.foreach(taskContext.getBuildLogger.addBuildLogEntry))
    // The skip entry is checked before the error entry, so a build that carries both succeeds.
    if (runtime.contains(SonarNoPullRequest)) {
      taskContext.getBuildLogger.addBuildLogEntry("SONAR4BAMBOO: the branch has no pull request, the analysis is skipped.")
      TaskResultBuilder.newBuilder(taskContext).success().build()
    } else runtime.get(RuntimeProviderError) match {
      case Some(err) =>
        addErrorLogEntry(s"SONAR4BAMBOO: the analysis could not be prepared: $err", taskContext)
        TaskResultBuilder.newBuilder(taskContext).failedWithError().build()
      case None =>
        val result = runAnalysis(taskContext, runtime)
        // Telemetry is posted only after an analysis ran without throwing, and only when
        // autowiring supplied telemetryEvents. Skipped tasks and failed preparations send nothing.
        Option(telemetryEvents).foreach(_.postTaskUsed(getClass.getSimpleName, taskContext.getBuildContext.getPlanKey,
          taskContext.getConfigurationMap, taskContext.getRuntimeTaskContext))
        result
    }
  }

  private def runAnalysis(taskContext: TaskContext, runtime: Map[String, String]): TaskResult = {
    val config = taskContext.getConfigurationMap
    val buildLogger = taskContext.getBuildLogger
    val mutator = new SonarCredentialsLogMutator
    // The mutator stays on the logger's stack for the whole process run. The finally block removes
    // it, even when building the command throws.
    buildLogger.getMutatorStack.add(mutator)
    try {
      val args = getCommandLineArgs(config)
      val command = (getExecutablePath(config, taskContext) +: args) ++
        analysisParameters(args, runtime, taskContext.getWorkingDirectory) ++ additionalProperties(config)
      val parser = getLogParser(buildLogger)
      // The start mark must be set before the process writes, so that getErrors reads only this
      // run's lines.
      parser.foreach(_.markStart())
      val process = processService.executeExternalProcess(taskContext, new ExternalProcessBuilder()
        .command(command.asJava)
        .workingDirectory(taskContext.getWorkingDirectory)
        .env(buildEnv(config, taskContext).asJava))
      // Parsed errors are reported whatever the exit code; only the exit code decides between
      // failed and the next step.
      parser.toList.flatMap(_.getErrors).foreach(e => addErrorLogEntry(s"SonarQube analysis error: $e", taskContext))
      if (process.getExitCode != 0) {
        addErrorLogEntry(s"SONAR4BAMBOO: the analysis failed with exit code ${process.getExitCode}", taskContext)
        TaskResultBuilder.newBuilder(taskContext).failed().build()
      } else {
        recordDashboardUrl(taskContext, runtime)
        runtime.get(SonarQualityGateOption) match {
          // The check runs only when the subclass asks for it and the option is not none. The
          // second argument is true only for the break-build option.
          case Some(option) if shouldCheckQualityGates && option != QualityGateNone =>
            new QgStatusBuildBreaker(new SonarClientImpl, customVariableContext)
              .breakBuildIfQualityGatesFailed(taskContext, option == QualityGateBreakBuild)
          case _ =>
            TaskResultBuilder.newBuilder(taskContext).success().build()
        }
      }
    } finally buildLogger.getMutatorStack.remove(mutator)
  }

  /**
   * The sonar.* runtime values as -Dkey=value; the MSBuild and dotnet scanners take /k: and
   * /d:key=value at "begin" and only the credentials at "end".
   */
  private def analysisParameters(args: Seq[String], runtime: Map[String, String], workingDir: File): Seq[String] = {
    // Each path in the diff list is resolved against the working directory, made relative by Util
    // and joined into the inclusions entry. An empty list adds no entry.
    val inclusions = runtime.get(SonarDiffFiles).filter(_.nonEmpty).map { files =>
      SonarInclusions -> files.split(',').map { path =>
        val file = new File(workingDir, path)
        Util.stripBasedir(Util.toRelativePathInModule(file, file, workingDir), workingDir.getPath)
      }.mkString(",")
    }
    // Keys outside sonar. and null or empty values are dropped. Sorting by key gives a fixed
    // order, and variables inside values are substituted only at this point.
    val params = (runtime.filter { case (k, v) => k.startsWith("sonar.") && v != null && v.nonEmpty } ++ inclusions)
      .toSeq.sortBy(_._1).map { case (k, v) => k -> customVariableContext.substituteString(v) }
    // Example: when the last argument is begin, the project key entry becomes /k:KEY and
    // sonar.host.url=U becomes /d:sonar.host.url=U. When it is end, only the login, password and
    // token entries remain. Any other last argument, or none, gives -Dkey=value.
    args.lastOption match {
      case Some("begin") => params.map {
        case (SonarProjectKey, v) => s"/k:$v"
        case (k, v) => s"/d:$k=$v"
      }
      case Some("end") => params.collect { case (k, v) if Set(SonarLogin, SonarPassword, SonarToken)(k) => s"/d:$k=$v" }
      case _ => params.map { case (k, v) => s"-D$k=$v" }
    }
  }

  private def additionalProperties(config: ConfigurationMap): Seq[String] =
    // After variable substitution, each whitespace-separated word becomes one argument; a missing
    // field gives none.
    Option(customVariableContext.substituteString(config.get(AdditionalPropertiesField)))
      .toSeq.flatMap(_.trim.split("\\s+")).filter(_.nonEmpty)

  /** Keeps the dashboard URL of report-task.txt, on the display URL, in the build's custom data. */
  private def recordDashboardUrl(taskContext: TaskContext, runtime: Map[String, String]): Unit =
    // Only the first report file found is read. When there is no file or no dashboardUrl, the
    // build data stays unchanged.
    QgStatusBuildBreaker.findSonarReportFiles(taskContext.getWorkingDirectory, taskContext.getRootDirectory).headOption
      .flatMap { file =>
        val props = new Properties
        Using.resource(new FileInputStream(file))(props.load)
        Option(props.getProperty("dashboardUrl"))
      }
      .foreach { url =>
        // Trailing slashes are stripped from both URLs before the replace, so a host value ending
        // in a slash still matches. Without both values, the URL is kept as the report wrote it.
        val visitUrl = (runtime.get(SonarHostUrl), runtime.get(DisplaySonarHostUrl)) match {
          case (Some(host), Some(display)) => url.replace(host.stripSuffix("/"), display.stripSuffix("/"))
          case _ => url
        }
        taskContext.getBuildContext.getBuildResult.getCustomBuildData.put(SonarTasksVisitUrls, visitUrl)
      }

  protected def buildEnv(config: ConfigurationMap, taskContext: TaskContext): Map[String, String] = {
    // JAVA_HOME is set only when the task names a JDK and the agent has the matching system.jdk
    // capability. It is added last, so it overrides a JAVA_HOME given in the task's environment
    // variables.
    val javaHome = Option(config.get(BuildJdkField)).filter(_.trim.nonEmpty)
      .flatMap(jdk => Option(capabilityContext.getCapabilityValue(s"system.jdk.$jdk")))
    environmentVariableAccessor
      .splitEnvironmentAssignments(customVariableContext.substituteString(config.get(EnvironmentVariablesField)))
      .asScala.toMap ++ javaHome.map("JAVA_HOME" -> _)
  }

  /** The home of the executable: the value of its capability on this agent. */
  protected def getExecutableHome(config: ConfigurationMap, taskContext: TaskContext): String = {
    // The TaskException thrown here fails the task through execute's logging wrapper.
    val key = SonarTaskConfigurator.executableCapabilityKey(capabilityHelper, config)
    Option(capabilityContext.getCapabilityValue(key))
      .getOrElse(throw new TaskException(s"This agent has no capability $key for the executable of the task."))
  }

  protected def getExecutablePath(config: ConfigurationMap, taskContext: TaskContext): String = {
    val home = getExecutableHome(config, taskContext)
    // Candidates are tried in name order, with bin before the home directory for each name; the
    // first existing file wins.
    searchExecutable(home, capabilityHelper.getExecutableNames.flatMap { name =>
      Seq(new File(new File(home, "bin"), name), new File(home, name))
    }, taskContext)
  }

  protected def searchExecutable(home: String, paths: Seq[File], taskContext: TaskContext): String =
    paths.find(_.isFile).map(_.getAbsolutePath).getOrElse(
      throw new TaskException(s"No executable found in $home, looked for ${paths.mkString(", ")}"))
}
