package ch.callavan.bamboo.sonar4bamboo.tasks

import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

/**
 * Finds the errors that an analysis wrote to the build log. Only the lines written after
 * [[markStart]] count, from the first one that matches the section start on; without such a line,
 * all of them.
 */
abstract class SonarLogParser(buildLogger: BuildLogger) {

  private var start = 0

  /** Group 1 is the error message. */
  protected def getErrorLineRegex: Regex

  protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String]

  protected def getSonarSectionStartRegex: Regex = """(?i).*sonar.*""".r

  /** Remembers where the analysis output begins. */
  def markStart(): Unit = start = buildLogger.getBuildLog.size

  def getErrors: List[String] = {
    val emitted = buildLogger.getBuildLog.asScala.drop(start).toList
    val section = emitted.dropWhile(e => !getSonarSectionStartRegex.matches(e.getUnstyledLog)) match {
      case Nil => emitted
      case lines => lines
    }
    val errorLines = section.flatMap(e => getErrorLineRegex.findFirstMatchIn(e.getUnstyledLog).map(_.group(1)))
    (errorLines ++ getAdditionalErrors(section)).distinct
  }
}
