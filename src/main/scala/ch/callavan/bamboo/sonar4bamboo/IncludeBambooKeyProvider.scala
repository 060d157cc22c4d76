package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.atlassian.dc.AppKeyProvider

class IncludeBambooKeyProvider extends AppKeyProvider {
  override def appKey: String = IncludeBambooKeyProvider.appKey
}

object IncludeBambooKeyProvider {
  /** The plug-in key; task module keys start with it. */
  val appKey: String = "ch.callavan.bamboo.sonar4bamboo"
}
