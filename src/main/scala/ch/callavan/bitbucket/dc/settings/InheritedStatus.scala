/*
 * An absent own value means the value is inherited from the level above.
 */
package ch.callavan.bitbucket.dc.settings

case class InheritedStatus[T](levelAbove: T, currentLevel: Option[T]):
  def isInherited: Boolean =
    currentLevel.isEmpty

  def value: T = currentLevel.getOrElse(levelAbove)
