/*
 * Wraps a git tag reference and its repository, keeping the full refs/tags/ name as the id and the
 * short name for display.
 */
package ch.callavan.git

case class TagRef[R] private (tag: String, repo: R) extends SourceRef[R] {
  def id: String = tag
  def displayId: String = tag.stripPrefix(TagRef.prefix)
  override def isImmutable: Boolean = false
}

object TagRef {
  private val prefix = "refs/tags/"

  /**
   * Unlike unsafe, this returns None for "v1" rather than prefixing it; only names already under
   * refs/tags/ are accepted.
   */
  def apply[R](tag: String, repo: R): Option[TagRef[R]]
    = Option.when(tag.startsWith(prefix))(unsafe(tag, repo))

  /**
   * A short name like v1 becomes refs/tags/v1; a blank name throws.
   */
  def unsafe[R](tag: String, repo: R): TagRef[R] = tag match {
    case s"refs/tags/$displayId" if displayId.trim.nonEmpty => new TagRef(tag, repo)
    case s if s.trim.nonEmpty => new TagRef(prefix + tag, repo)
    case _ => throw new IllegalArgumentException("A git tag name must be non-empty.")
  }
}
