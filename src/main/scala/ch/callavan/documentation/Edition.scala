package ch.callavan.documentation

/** represents the product editions (or marketing versions) that can each have
  * different documentation content
  */
enum Edition {

  case DataCenter, Cloud

  /** @return
    *   the string representation of the enum value
    */
  def value: String = this match {
    // These strings become the URL suffix, joined after the app prefix by a hyphen.
    case DataCenter => "data-center"
    case Cloud      => "cloud"
  }

}
