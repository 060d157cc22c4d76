/*
 * Turns a SonarQube analysis into a Bamboo task result. It searches the working directory for
 * report-task.txt, reads the ceTaskUrl property from the first file found, and polls that
 * compute-engine task once a second until it reaches a finished status. On SUCCESS with an
 * analysis id, it asks the client for failing quality gates. A missing file or URL, an unknown
 * status or a client error gives failedWithError, a FAILED task or any failing gate gives failed,
 * and no failing gates gives success.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import java.io.{IOException, File}
import java.util.Properties
import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.sonar.{Credentials, SonarClient}
import com.atlassian.bamboo.task.{TaskResult, TaskResultBuilder, TaskContext}
import com.atlassian.bamboo.variable.CustomVariableContext
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._

import scala.collection.JavaConverters._
import scala.util.Using

class QualityGateBuildBreaker(sonarClient: SonarClient, customVariableContext: CustomVariableContext) extends Logging {

  private val MaxIterationsToGetQualityGateStatus = 1800 // 30 minutes when doing 1 request/second

  /**
   * Checks the SonarQube Quality Gates that ran as part of the build and breaks the build if any
   * of these are not successful
   *
   * @return [[TaskResult]] based on the Sonar Quality Gate status
   */
  def breakBuildIfQualityGatesFailed(taskContext: TaskContext): TaskResult =
    // Only the first report file is used. Files directly in a directory come before those found in
    // its subdirectories.
    findSonarReportFiles(taskContext.getWorkingDirectory).headOption match {
      case Some(sonarReportFile) =>
        log.info(s"SONAR4BAMBOO: Found sonar report file in ${sonarReportFile.getAbsolutePath}")
        determineCeTaskUrl(sonarReportFile) match {
          case Some(ceTaskUrl) =>
            checkTaskStatus(taskContext, ceTaskUrl)

          case None =>
            taskContext.getBuildLogger.addErrorLogEntry(
              "SonarQube quality gate detection failed: No CE task URL found")
            TaskResultBuilder.newBuilder(taskContext).failedWithError().build()
        }

      case _ =>
        taskContext.getBuildLogger.addErrorLogEntry(
          "SonarQube quality gate detection: no report-task.txt file found. " +
            "You need SonarQube >= 5.3 for this feature to work."
        )
        TaskResultBuilder.newBuilder(taskContext).failedWithError().build()
    }

  /**
   * A FAILED task is a plain build failure rather than an error. CANCELED, a timed-out or
   * interrupted poll, a client error and a SUCCESS without an analysisId all reach the
   * unknown-status branch.
   */
  private def checkTaskStatus(taskContext: TaskContext, ceTaskUrl: String): TaskResult = {
    val (statusOption, analysisIdOption) = executeUntilTaskStatusReady(taskContext, ceTaskUrl)

    statusOption match {
      case Some("FAILED") =>
        taskContext.getBuildLogger.addErrorLogEntry("SonarQube quality gate detection failed")
        TaskResultBuilder.newBuilder(taskContext).failed().build()

      // This guard lets determineQualityGateStatus call get on the option without an empty case.
      case Some("SUCCESS") if analysisIdOption.isDefined =>
        determineQualityGateStatus(taskContext, analysisIdOption)

      case _ =>
        taskContext.getBuildLogger.addErrorLogEntry(
          "SonarQube quality gate detection failed: Unknown status.")
        TaskResultBuilder.newBuilder(taskContext).failedWithError().build()
    }
  }

  @scala.annotation.tailrec
  private def executeUntilTaskStatusReady(taskContext: TaskContext,
                                          ceTaskUrl: String,
                                          numRuns: Int = 0
  ): (Option[String], Option[String]) = {
    // CANCELED ends polling like the others, but checkTaskStatus then reports it as an unknown
    // status.
    val finishedStati = List("SUCCESS", "CANCELED", "FAILED")

    // The limit is reached after 1800 unfinished polls with one second of sleep each, so about 30
    // minutes plus request time, or at once when the thread is interrupted. (None, None) is then
    // reported as an unknown status.
    if (numRuns == MaxIterationsToGetQualityGateStatus || Thread.currentThread().isInterrupted) {
      (None, None)
    } else {
      // Credentials are resolved again on every poll, before each status request.
      val credentials = Credentials.by(taskContext, customVariableContext)
      sonarClient.getAnalysisStatus(ceTaskUrl, credentials) match {
        case Right(taskInfo) =>
          val status = taskInfo.getString("status")
          if (finishedStati.contains(status)) {
            (Option(status), Option(taskInfo.getString("analysisId")))
          } else {
            // Any unfinished status, such as a pending or in-progress one, gets another poll after
            // a one-second pause.
            debug("Trying to get SonarQube quality gate status...")
            sleepAsecond()
            executeUntilTaskStatusReady(taskContext, ceTaskUrl, numRuns + 1)
          }

        // A client error stops polling at once, with no retry, and is reported as an unknown
        // status.
        case Left(_) =>
          (None, None)
      }
    }
  }

  private def determineCeTaskUrl(sonarReportFile: File): Option[String] = {
    try {
      val prop = new Properties()
      // Using.resource closes the stream even when loading fails. An IOException from opening or
      // reading the file is caught below and gives None.
      Using.resource(new java.io.FileInputStream(sonarReportFile.getAbsolutePath()))(prop.load)
      // Option turns a missing property, returned as null, into None.
      Option(prop.getProperty("ceTaskUrl"))
    } catch {
      case e: IOException =>
        log.error("SONAR4BAMBOO: Failed to load report-task.txt", e)
        None
    }
  }

  /**
   * Recursively finds all report-task.txt files below the given directory.
   */
  private def findSonarReportFiles(d: File): Array[File] = {
    val (dirs, files) = d.listFiles.partition(_.isDirectory)
    val reportFiles = files.filter(_.getName == "report-task.txt")
    // Matches from the current directory are placed before the results of the depth-first
    // recursion into each subdirectory.
    reportFiles ++ dirs.flatMap(findSonarReportFiles _)
  }

  private def determineQualityGateStatus(taskContext: TaskContext, analysisIdOption: Option[String]) = {
    val credentials = Credentials.by(taskContext, customVariableContext)
    val sonarHostUrl = taskContext.getRuntimeTaskContext.get(SonarHostUrl)
    // The Sonar host URL comes from the runtime task context, where an earlier step must have
    // stored it under SonarHostUrl.
    val failingQualityGates = sonarClient.getFailingQualityGates(analysisIdOption.get, sonarHostUrl, credentials)

    failingQualityGates match {
      case Left(error) =>
        taskContext.getBuildLogger
          .addErrorLogEntry(s"Failed to retrieve SonarQube quality gate status: ${error.reason}")
        TaskResultBuilder.newBuilder(taskContext).failedWithError().build()

      // Each failing gate gets its own error line in the build log before the result is marked
      // failed.
      case Right(failingQualityGates) if failingQualityGates.nonEmpty =>
        failingQualityGates.foreach { fqg =>
          taskContext.getBuildLogger.addErrorLogEntry(s"Failed SonarQube quality gate: $fqg") }
        TaskResultBuilder.newBuilder(taskContext).failed().build()

      // A Right with an empty list means that every gate passed.
      case _ =>
        TaskResultBuilder.newBuilder(taskContext).success().build()
    }
  }

  private def sleepAsecond(): Unit = {
    try Thread.sleep(1000)
    catch {
      case _: InterruptedException => Thread.currentThread().interrupt() // keeps the flag, so polling stops
    }
  }
}
