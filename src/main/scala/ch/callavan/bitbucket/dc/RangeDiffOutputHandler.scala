/*
 * Passes a command's UTF-8 output to GitApiFacade.parseGitRangeDiff and returns the parsed result.
 */
package ch.callavan.bitbucket.dc

import com.atlassian.bitbucket.io.{LineReader, LineReaderOutputHandler}
import com.atlassian.bitbucket.scm.CommandOutputHandler

import java.nio.charset.StandardCharsets

class RangeDiffOutputHandler extends LineReaderOutputHandler(StandardCharsets.UTF_8) with CommandOutputHandler[RangeDiffParseResult] {

  /**
   * Until processReader runs, getOutput returns this empty result, whose rangeUpdated is false.
   */
  var result: RangeDiffParseResult = RangeDiffParseResult()

  override def processReader(lineReader: LineReader): Unit =
    result = GitApiFacade.parseGitRangeDiff(lineReader)

  override def getOutput: RangeDiffParseResult = result
}
