package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import com.atlassian.bitbucket.io.LineReader.Mode
import com.atlassian.bitbucket.io.{LineReader, LineReaderOutputHandler}
import com.atlassian.bitbucket.scm.CommandOutputHandler

import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters.IterableHasAsScala

class PatchIdOutputHandler
    extends LineReaderOutputHandler(StandardCharsets.UTF_8, Mode.MODE_UNIX)
    with CommandOutputHandler[List[String]]
    with Logging {

  /**
   * Stays null until processReader runs, so getOutput can return null. MODE_UNIX treats only "\n"
   * as a line break.
   */
  private var patchIds: List[String] = _

  override def getOutput: List[String] = patchIds

  override def processReader(lineReader: LineReader): Unit =
    // git-patch-id produces lines in the format
    // patch_id commit_id; only the first value of each line is kept.
    patchIds = lineReader
      .asScala
      .map(_.split(" ", 2)(0))
      .toList
}
