/*
 * Builds telemetry events for DevSensei pull-request activity, one function per event. Both
 * functions pair a TelemetryEventName with a kebab-case identifier, send only string props wrapped
 * in Props.atMost, and leave out hostname and IP.
 */
package ch.callavan.bitbucket.dc.telemetry.events

import ch.callavan.telemetry.TelemetryEventName
import ch.callavan.telemetry.TelemetryEvent
import ch.callavan.telemetry.TelemetryEvent.Props

/**
 * Booleans are sent as the strings "true" or "false"; hostname and IP are never attached.
 */
def devSenseiPROpened(
    prType: String,
    devSenseiEnabled: Boolean,
    shipShowAskEnabled: Boolean
): TelemetryEvent =
  // The three props are built as one tuple-derived set, so all of them travel together in this
  // event.
  TelemetryEvent(
    TelemetryEventName("DevSenseiPROpened"),
    "dev-sensei-pr-opened",
    includeHostnameAndIP = false,
    Props.atMost(
      Props.fromTuple(
        "prType" -> prType,
        "devSenseiEnabled" -> devSenseiEnabled.toString,
        "shipShowAskEnabled" -> shipShowAskEnabled.toString
      )
    )
  )

/**
 * Sends only prType, unlike the opened event, which also reports both feature toggles.
 */
def devSenseiAutoMerged(prType: String): TelemetryEvent =
  TelemetryEvent(
    TelemetryEventName("DevSenseiAutoMerged"),
    "dev-sensei-auto-merged",
    includeHostnameAndIP = false,
    Props.atMost(
      Props.single("prType" -> prType)
    )
  )
