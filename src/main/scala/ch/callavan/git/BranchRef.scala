/*
 * Models a mutable git branch ref that stores the full refs/heads/ name and exposes the name
 * without that prefix as displayId.
 */
package ch.callavan.git

case class BranchRef[R] private (branch: String, repo: R) extends SourceRef[R] {
  override def id = branch
  override def displayId: String = branch.stripPrefix(BranchRef.prefix)
  override def isImmutable: Boolean = false
}

object BranchRef {
  private val prefix = "refs/heads/"

  /**
   * Returns None unless the name is already fully qualified; unsafe instead prefixes bare names
   * such as main.
   */
  def apply[R](branch: String, repo: R): Option[BranchRef[R]]
    = Option.when(branch.startsWith(prefix))(unsafe(branch, repo))

  def unsafe[R](branch: String, repo: R): BranchRef[R] = branch match {
    case s"refs/heads/$displayId" if displayId.trim.nonEmpty => new BranchRef(branch, repo)
    case s if s.trim.nonEmpty => new BranchRef(prefix + branch, repo)
    case _ => throw new IllegalArgumentException("A git branch name must be non-empty.")
  }
}
