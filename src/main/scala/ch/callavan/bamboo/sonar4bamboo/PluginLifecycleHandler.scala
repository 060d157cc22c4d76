/*
 * Reports the app's start to telemetry when the host calls onStart; stopping does nothing.
 */
package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.telemetry.TelemetryContext
import com.atlassian.sal.api.lifecycle.LifecycleAware

class PluginLifecycleHandler(telemetryContext: TelemetryContext) extends LifecycleAware {

  override def onStart(): Unit = telemetryContext.appStarted()

  override def onStop(): Unit = ()
}
