/*
 * Pairs an issue key such as ABC-123 with the issue's fields.
 */
package ch.callavan.bitbucket.common

case class JiraIssue(
  key: String,
  fields: JiraFields
)
