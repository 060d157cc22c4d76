/*
 * Parses a ref string by trying BranchRef first, then TagRef.
 */
package ch.callavan.git

trait SourceRef[R] extends GitRef[R] {
  def displayId: String
}

/**
 * Ref to a mutable ref (tag or branch).
 */
object SourceRef {
  def apply[R](ref: String, repo: R): Option[SourceRef[R]] = BranchRef(ref, repo).orElse(TagRef(ref, repo))

  /**
   * Throws IllegalArgumentException when neither BranchRef nor TagRef accepts the string.
   */
  def unsafe[R](ref: String, repo: R): SourceRef[R] = apply(ref, repo) match {
    case Some(value) => value
    case None => throw new IllegalArgumentException(s"Invalid source ref: $ref")
  }
}
