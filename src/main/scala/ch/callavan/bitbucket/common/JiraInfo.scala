/*
 * Holds a Jira reply: its error messages and its decoded issues, both required.
 */
package ch.callavan.bitbucket.common

case class JiraInfo(
  errors: Seq[String],
  issues: Seq[JiraIssue]
)
