/*
 * Collects a command's UTF-8 output line by line and joins it with newlines, giving no trailing
 * newline and "" when there is no output.
 */
package ch.callavan.bitbucket.dc

import com.atlassian.bitbucket.io.{LineReader, LineReaderOutputHandler}
import com.atlassian.bitbucket.scm.CommandOutputHandler

import java.nio.charset.StandardCharsets
import scala.collection.mutable

/** Collects the command output line by line and joins it with newlines.
  */
class OutputHandler extends LineReaderOutputHandler(StandardCharsets.UTF_8) with CommandOutputHandler[String] {

  var result: mutable.Builder[String, Seq[String]] = Seq.newBuilder

  override def processReader(lineReader: LineReader): Unit = {
    var line = lineReader.readLine

    while (line != null) {
      // Resetting the watchdog on each line marks progress, so long outputs are not timed out
      // while lines keep arriving.
      resetWatchdog()
      result += line
      line = lineReader.readLine
    }
  }

  override def getOutput: String = result.result().mkString("\n")
}
