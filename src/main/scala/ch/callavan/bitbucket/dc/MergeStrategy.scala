/*
 * Models the seven merge strategies, each tied to a lowercase hyphenated string id, and converts
 * ids back to cases.
 */
package ch.callavan.bitbucket.dc

enum MergeStrategy(val id: String) {
  case FF extends MergeStrategy("ff")
  case FF_ONLY extends MergeStrategy("ff-only")
  case NO_FF extends MergeStrategy("no-ff")
  case REBASE_FF_ONLY extends MergeStrategy("rebase-ff-only")
  case REBASE_NO_FF extends MergeStrategy("rebase-no-ff")
  case SQUASH extends MergeStrategy("squash")
  case SQUASH_FF_ONLY extends MergeStrategy("squash-ff-only")
}

object MergeStrategy {
  def all: Set[MergeStrategy] = Set(FF, FF_ONLY, NO_FF, SQUASH, SQUASH_FF_ONLY, REBASE_NO_FF, REBASE_FF_ONLY)

  /**
   * Matching is exact and case-sensitive, so "ff" gives Some(FF) while "FF" or " ff" gives None;
   * all holds the same seven cases.
   */
  def fromId(id: String): Option[MergeStrategy] = id match {
    case "ff" => Some(MergeStrategy.FF)
    case "ff-only" => Some(MergeStrategy.FF_ONLY)
    case "no-ff" => Some(MergeStrategy.NO_FF)
    case "rebase-ff-only" => Some(MergeStrategy.REBASE_FF_ONLY)
    case "rebase-no-ff" => Some(MergeStrategy.REBASE_NO_FF)
    case "squash" => Some(MergeStrategy.SQUASH)
    case "squash-ff-only" => Some(MergeStrategy.SQUASH_FF_ONLY)
    case _ => None
  }
}
