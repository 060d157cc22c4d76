/*
 * Adapts the shared log parser to SonarQube Runner or Scanner output: a section begins at the
 * version banner, and errors come from " ERROR - " lines.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger

class SonarRunnerLogParser(buildLogger: BuildLogger) extends SonarLogParser(buildLogger) {

  override protected def getSonarSectionStartRegex = """SonarQube (Runner|Scanner) .*?\d.\d.*""".r

  override protected def getErrorLineRegex = """.*? ERROR - (.*)""".r

  /**
   * This parser adds no errors beyond the matched lines.
   */
  override protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String] = Nil

}
