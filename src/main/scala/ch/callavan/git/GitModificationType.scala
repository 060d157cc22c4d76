/*
 * Kinds of git file change, JSON-codable via circe; a move also records its linked path.
 */
package ch.callavan.git

enum GitModificationType derives io.circe.Codec {
  case Added
  case Deleted
  case Modified
  case Moved(linkedPath: GitModificationType.MovedInfo)
}

object GitModificationType {
  /**
   * To or From says which end of the move the linked path is.
   */
  enum MovedInfo derives io.circe.Codec {
    case To(path: FullNamePath)
    case From(path: FullNamePath)
  }
}
