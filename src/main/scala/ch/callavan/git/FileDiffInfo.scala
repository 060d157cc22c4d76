package ch.callavan.git

final case class FileDiffInfo(
    path: FullNamePath,
    modificationType: GitModificationType
) derives io.circe.Codec {

  def relativizePath: FullNamePath = FullNamePath.asRelativePath(path)

  /** @return the path of the file after the change.
    *         Returns None for a deleted file.
    */
  def maybePathAfter: Option[FullNamePath] =
    modificationType match {
      case GitModificationType.Added           => Some(path)
      case GitModificationType.Deleted         => None
      case GitModificationType.Modified        => Some(path)
      case GitModificationType.Moved(linkPath) => linkPath match
          // A To entry is the old location, and its link names where the file went. The pattern's
          // path shadows the field, hence this.path below.
          case GitModificationType.MovedInfo.To(path)   => Some(path)
          case GitModificationType.MovedInfo.From(path) => Some(this.path)
    }

  /** @return true if this is the path and state of the file before the change. */
  def isBeforeState: Boolean =
    modificationType match {
      case GitModificationType.Added           => false
      case GitModificationType.Deleted         => false
      case GitModificationType.Modified        => false
      case GitModificationType.Moved(linkPath) => linkPath match
          // The To side of a move is the old location, so onlyFinalStates drops it.
          case GitModificationType.MovedInfo.To(_)   => true
          case GitModificationType.MovedInfo.From(_) => false
    }

  /** @return the path relativized, or None if the file was deleted */
  def maybePathAfterRelativised: Option[FullNamePath] =
    maybePathAfter.map(FullNamePath.asRelativePath)

}
