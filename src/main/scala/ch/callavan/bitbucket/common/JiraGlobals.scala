package ch.callavan.bitbucket.common

import scala.util.matching.Regex

object JiraGlobals {

  /*
   * Matches Jira issue keys such as ABC-123; the key itself is captured in group 1
   */
  val jiraKeyPattern: Regex =
    """(?:^|[a-z]\-|[\s\p{Punct}&&[^\-]])([A-Z][A-Z0-9_]*-\d+)(?![^\W_])""".r

  /**
   * Duplicates across commits collapse into one entry.
   */
  def extractJiraKeys(commits: Seq[BasicCommit]): Set[String] =
    commits.flatMap(c => extractJiraKeys(c.message)).toSet

  /**
   * A key needs a preceding boundary and no trailing letter or digit: "fix-ABC-1" yields ABC-1;
   * "xABC-1" and "ABC-1x" yield nothing.
   */
  def extractJiraKeys(text: String): Set[String] =
    jiraKeyPattern.findAllMatchIn(text).map(_.group(1)).toSet

}
