/*
 * Adapts the shared Sonar log parser to Gradle: the regex selects error lines and captures the
 * text after "ERROR: ", and no further errors are extracted.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.gradle

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarLogParser
import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger

import scala.util.matching.Regex

class GradleSonarLogParser(buildLogger: BuildLogger) extends SonarLogParser(buildLogger) {

  override protected def getErrorLineRegex: Regex = """ERROR: (.*)""".r

  override protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String] = Nil
}
