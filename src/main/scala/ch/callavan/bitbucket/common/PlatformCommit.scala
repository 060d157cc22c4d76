/*
 * Commit that also records its author as a GenericPerson; id and title come from BasicCommit.
 */
package ch.callavan.bitbucket.common

case class PlatformCommit(
    sha: String,
    message: String,
    author: GenericPerson
) extends BasicCommit
