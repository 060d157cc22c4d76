package ch.callavan.bitbucket.common

object CommunardoSupport {
  /**
   * Visible across the common package; supportUrl returns this value unchanged.
   */
  protected[common] val baseUrl = "https://apps.example/support"

  /** URL to redirect to the app support.
    */
  def supportUrl: String = baseUrl
}
