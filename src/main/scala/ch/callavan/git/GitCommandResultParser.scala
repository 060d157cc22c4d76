package ch.callavan.git

object GitCommandResultParser {

  import GitModificationType._

  def parseNameStatusOutputLine(line: String): Set[FileDiffInfo] = {
    // example lines (fields separated by TAB):
    // M    C:/path/to/file
    // A    C:/path/to/other file
    // R050    C:/path/to/renamed file    C:/path/to/new name of the renamed file
    // D    C:/path/to/other file
    val infoArray = line.split('\t')
    // Rename statuses carry a similarity score after the R (e.g. R050), so only the first
    // character is checked.
    if (infoArray(0)(0) == 'R') { // move
      val from = FullNamePath(infoArray(1))
      val to = FullNamePath(infoArray(2))
      // Both paths get an entry, each pointing at the other end of the move.
      Set(
        FileDiffInfo(from, Moved(MovedInfo.To(to))),
        FileDiffInfo(to, Moved(MovedInfo.From(from) ) )
      )
    } else {
      Set(
        infoArray(0) match {
          case "A" => FileDiffInfo(FullNamePath(infoArray(1)), Added)
          case "M" => FileDiffInfo(FullNamePath(infoArray(1)), Modified)
          case "D" => FileDiffInfo(FullNamePath(infoArray(1)), Deleted)
        }
      )

    }
  }
}
