/*
 * Wraps the list of comments that JiraFields carries under its "comment" key.
 */
package ch.callavan.bitbucket.common

case class JiraComments(comments: List[JiraComment])
