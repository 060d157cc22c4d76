/**
 * Interface to provide an application key.
 *
 */
package ch.callavan.atlassian.dc

trait AppKeyProvider {
  def appKey: String
}

object AppKeyProvider {
  /**
   * Wraps a fixed key; appKey returns the same value on every call.
   */
  def apply(appKey0: String): AppKeyProvider = new AppKeyProvider {
    override def appKey: String = appKey0
  }
}
