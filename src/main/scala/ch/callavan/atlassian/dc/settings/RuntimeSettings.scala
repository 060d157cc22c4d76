package ch.callavan.atlassian.dc.settings

object RuntimeSettings {

  /** Set (to true) when the app runs under test: no telemetry leaves the machine then. */
  val TestModeProperty = "callavan.testMode"

  def isTestMode: Boolean = java.lang.Boolean.getBoolean(TestModeProperty)
}
