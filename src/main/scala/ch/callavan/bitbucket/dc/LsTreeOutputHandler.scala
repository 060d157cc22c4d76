/*
 * Decodes a git command's output as UTF-8, parses it with GitApiFacade.parseGitLsTree, and keeps
 * the resulting strings for getOutput.
 */
package ch.callavan.bitbucket.dc

import com.atlassian.bitbucket.io.{LineReader, LineReaderOutputHandler}
import com.atlassian.bitbucket.scm.CommandOutputHandler

import java.nio.charset.StandardCharsets

/**
 * getOutput returns an empty sequence if processReader never runs.
 */
class LsTreeOutputHandler extends LineReaderOutputHandler(StandardCharsets.UTF_8) with CommandOutputHandler[Seq[String]] {

  var result: Seq[String] = Seq.empty

  override def processReader(lineReader: LineReader): Unit =
    // Each call replaces result rather than appending, so only the last reader's parsed lines
    // remain.
    result = GitApiFacade.parseGitLsTree(lineReader)

  override def getOutput: Seq[String] = result
}
