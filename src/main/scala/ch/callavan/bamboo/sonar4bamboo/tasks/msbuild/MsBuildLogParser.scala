/*
 * Parses scanner log lines: a line matching `ERROR: ` marks an error and the text after it is
 * captured. No additional errors are ever reported.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarLogParser
import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger

class MsBuildLogParser(buildLogger: BuildLogger) extends SonarLogParser(buildLogger) {

  override protected def getErrorLineRegex = "ERROR: (.*)".r

  override protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String] = Nil
}
