package ch.callavan.git

import ch.callavan.bitbucket.common.DiffPaths

import scala.reflect.TypeTest

case class ChangesInDiff(affectedFilesInfo: Set[FileDiffInfo]) derives io.circe.Codec {
  /**
   * Computed once per instance; each filtered copy recomputes it from its own files.
   */
  val dirsInDiff: Set[String] = DiffPaths.changedDirectories(filesInDiff)

  def filesInDiff: Set[String] = affectedFilesInfo.map(_.path)

  /** Only returns affected files with their final state.
    *
    * Useful to ignore the "before" state of moved files.
    */
  def onlyFinalStates: ChangesInDiff =
    ChangesInDiff(affectedFilesInfo.filterNot(_.isBeforeState))

  def added: ChangesInDiff =
    onlyWithModificationType[GitModificationType.Added.type]

  def deleted: ChangesInDiff =
    onlyWithModificationType[GitModificationType.Deleted.type]

  def modified: ChangesInDiff =
    onlyWithModificationType[GitModificationType.Modified.type]

  def renamed: ChangesInDiff =
    // Matched by class, since Moved carries a link; this keeps both ends of each move.
    onlyWithModificationType[GitModificationType.Moved]

  /** Keeps only the files whose modification type is a `T`. */
  private def onlyWithModificationType[T <: GitModificationType](using TypeTest[Any, T]): ChangesInDiff =
    ChangesInDiff(
      affectedFilesInfo.filter(_.modificationType match {
        // TypeTest makes this a real runtime check on T rather than an unchecked one.
        case _: T => true
        case _    => false
      })
    )

}

object ChangesInDiff {
  def empty: ChangesInDiff = ChangesInDiff(Set.empty)
}
