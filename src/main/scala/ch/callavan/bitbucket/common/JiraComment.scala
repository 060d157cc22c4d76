/*
 * Holds the text of a single Jira comment, read from its JSON "body" key.
 */
package ch.callavan.bitbucket.common

case class JiraComment(body: String)
