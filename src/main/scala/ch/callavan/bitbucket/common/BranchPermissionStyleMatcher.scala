package ch.callavan.bitbucket.common

import java.util.regex.Pattern

object BranchPermissionStyleMatcher {

  def matchesBranchPermissionStyle(
      glob: String,
      filePath: String
  ): Boolean = {
    if (Option(filePath).getOrElse("").trim.isEmpty) {
      return false
    }

    val allowAllPrevDirectories = "^(.*/)??"
    val regex = new StringBuilder(allowAllPrevDirectories)
    var inGroup = false

    var i = 0
    while (i < glob.length) {
      glob.charAt(i) match {
        case '*' =>
          if (next(glob, i) == '*') { // crosses directory boundaries
            if (regex.endsWith("/+")) {
              regex.replace(regex.length - 2, regex.length, "(?=/)")
            }
            regex.append(".*")
            i += 1
            // skip any following /**, which is effectively the same as a single **
            while (nextMatch(glob, i, "/**")) i += "/**".length
          } else { // stays within the directory boundaries
            if (next(glob, i) == '/') {
              if (prev(glob, i) == '/' || prev(glob, i) == '\u0000')
                regex.append("[^/]+") // any number of chars, at least 1
              else regex.append("[^/]*") // any number of chars, including 0
            } else regex.append("[^/]*") // any number of chars, including 0

          }

        case ',' => if (inGroup) regex.append(")|(?:") else regex.append(',')

        case '/' =>
          regex.append(
            "/+"
          ) // separators map to 1 or more
        case '?' => regex.append("[^/]") // any single char except for separator
        case '{' =>
          if (inGroup)
            throw new IllegalArgumentException("Cannot nest groups")
          inGroup = true
          regex.append("(?:(?:")
        case '}' =>
          if (inGroup) {
            inGroup = false
            regex.append("))")
          } else {
            inGroup = false
            regex.append("}")
          }
        case c =>
          if (isRegexMeta(c))
            regex.append('\\')
          regex.append(c)
      }
      i += 1
    }

    if (inGroup)
      throw new IllegalArgumentException("Missing closing '}")

    if (regex.endsWith("/+")) {
      regex.delete(regex.length - 2, regex.length)
      regex.append("(/+.*|/*)") // a trailing separator also matches the directory itself
    }

    regex.append(
      "$"
    ) // anchors the regex to the end of the string

    val regexPattern = regex.toString
    Pattern.compile(regexPattern).matcher(filePath).matches()
  }

  private def next(glob: String, i: Int) =
    if (i + 1 < glob.length) glob.charAt(i + 1)
    else 0

  private def nextMatch(glob: String, i: Int, `val`: String) =
    glob.regionMatches(i + 1, `val`, 0, `val`.length)

  private def prev(glob: String, i: Int) =
    if (i - 1 >= 0) glob.charAt(i - 1)
    else 0

  private val regexMetaChars = ".^$+{[]|()".toSet

  private def isRegexMeta(c: Char) = regexMetaChars.contains(c)

}
