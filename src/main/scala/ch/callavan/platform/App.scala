package ch.callavan.platform

/**
 * The app (plug-in) that runs on a host platform.
 */
trait App {
  def appKey: String
  def pluginVersion: String
  def maxNumberOfUsers: Option[Int] = None
}
