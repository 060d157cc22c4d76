package ch.callavan

/**
 * Whitespace here is what String.trim strips: chars up to U+0020.
 */
object Java8To11Gap {

  /** Replacement for String.isBlank(), which is available since Java 11 only */
  def isBlank(str: String): Boolean = str.trim == ""
}
