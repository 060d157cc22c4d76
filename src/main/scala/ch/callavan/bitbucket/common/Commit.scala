/*
 * Plain commit holding only sha and message; id and title come from BasicCommit.
 */
package ch.callavan.bitbucket.common

case class Commit(sha: String, message: String) extends BasicCommit
