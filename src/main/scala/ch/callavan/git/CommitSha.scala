/*
 * Immutable commit ref whose constructor throws unless the sha is exactly 40 characters.
 */
package ch.callavan.git

case class CommitSha[R](sha: String, repo: R) extends GitRef[R] {
  require(sha.length == 40, "must be a sha1 " + sha)
  override def id: String = sha
  override def isImmutable: Boolean = true
}
