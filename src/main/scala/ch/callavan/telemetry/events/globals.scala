package ch.callavan.telemetry.events

import ch.callavan.telemetry.{TelemetryEvent, TelemetryEventName}

/** Sent once each time the app starts. */
def appStarted: TelemetryEvent =
  TelemetryEvent(TelemetryEventName.AppStarted, "app-started", true, Map.empty[String, String])
