/*
 * Only description may be missing or null and then becomes None; summary and comment are required.
 */
package ch.callavan.bitbucket.common

case class JiraFields(
  description: Option[String],
  summary: String,
  comment: JiraComments
)
