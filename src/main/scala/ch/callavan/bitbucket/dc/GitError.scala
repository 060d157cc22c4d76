/*
 * A failure that carries the message of a git command that threw.
 */
package ch.callavan.bitbucket.dc

case class GitError(msg: String) extends RescopeDiffFailure
