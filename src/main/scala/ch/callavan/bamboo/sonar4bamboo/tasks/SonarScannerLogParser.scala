package ch.callavan.bamboo.sonar4bamboo.tasks

import com.atlassian.bamboo.build.LogEntry
import com.atlassian.bamboo.build.logger.BuildLogger

/**
 * Reads the output of the SonarScanner CLI, whose error lines start with "ERROR: ".
 */
class SonarScannerLogParser(buildLogger: BuildLogger) extends SonarLogParser(buildLogger) {

  override protected def getSonarSectionStartRegex = """.*Sonar(Qube)? ?Scanner.*""".r

  override protected def getErrorLineRegex = """^ERROR: (.*)""".r

  override protected def getAdditionalErrors(emittedLogLines: List[LogEntry]): List[String] = Nil
}
