/*
 * Adapts the shared Sonar log parser to Maven output. It matches error lines with a regex and adds
 * errors that Bamboo's MavenLogHelper parses from the emitted entries.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarLogParser
import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.builder.MavenLogHelper

import scala.jdk.CollectionConverters._
import scala.util.matching.Regex

class MavenSonarLogParser(buildLogger: BuildLogger)
    extends SonarLogParser(buildLogger) {

  /**
   * The non-greedy bracket group skips the first bracketed tag, so for "[ERROR] [x] Boom" the
   * capture is "Boom".
   */
  override protected def getErrorLineRegex: Regex =
    """\[ERROR\] \[.*?\] (.*)""".r

  override protected def getAdditionalErrors(
      emittedLogLines: List[LogEntry]): List[String] =
    MavenLogHelper.parseErrorOutput(emittedLogLines.asJava).asScala.toList
}
