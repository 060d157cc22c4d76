package ch.callavan.telemetry

import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.ArrayBlockingQueue
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters.*
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object PlausibleEventAPIClient {
  val plausibleEventAPIUrl = "https://telemetry.vendor.example/api/event"
  val plausibleSiteDomain = "vendor.example"
}

case class TelemetryEvent(name: TelemetryEventName, pagePath: String, rareEvent: Boolean, props: Map[String, String])

object TelemetryEvent {
  type Props = Map[String, String]

  object Props {
    def single(prop: (String, String)): Props = Map(prop)
  }

  def apply(name: TelemetryEventName, pagePath: String, rareEvent: Boolean, props: (String, String)*): TelemetryEvent =
    apply(name, pagePath, rareEvent, props.toMap)
}

opaque type TelemetryEventName = String

object TelemetryEventName {
  val AppStarted: TelemetryEventName = "AppStarted"
  val CacheStats: TelemetryEventName = "CacheStats"

  def apply(name: String): TelemetryEventName = name
}

object TelemetryContext {
  val eventQueueCapacity = 10
  // space kept free for rare events: non-rare events are dropped once the remaining capacity falls to this
  val rareEventReserve = eventQueueCapacity / 2
  // make sure to send all events every n milliseconds
  val lastSent = new AtomicReference(0L)
  val eventQueue = new ArrayBlockingQueue[TelemetryEvent](eventQueueCapacity)
  val sendInterval = 10000
}

/** Collects and sends telemetry events to the Plausible Event API.
  *
  * Sending is guarded by a circuit breaker.
  *
  * Uses a bounded queue to drop any events when events are emitted faster than we
  * can send them to the Plausible API.
  *
  * Sends the queued events when an event is collected and at least
  * [[TelemetryContext.sendInterval]] milliseconds have passed since the last send.
  */
trait TelemetryContext {
  private val TOO_MANY_REQUESTS = 429
  private val SUCCESS = 0
  private val ERROR = -1

  def debug[T](msg: => T): Unit

  protected def rawPostEvent(event: TelemetryEvent): Try[Int]

  /**
   * Drops the status code returned by collectEvent.
   */
  final def collectEventDiscard(event: => TelemetryEvent): Unit = {
    collectEvent(event)
    ()
  }

  /** ATTENTION: Has potential side effects!
    * @return 0 if the event was queued or telemetry is disabled, 429 if it was dropped
    *         because the queue is full, or -1 if it was dropped due to an exception.
    */
  final def collectEvent(event: => TelemetryEvent, nowMillis: () => Long = () => System.currentTimeMillis): Int = {
    // `event` is by-name, so it is built inside the try below. An exception thrown while building
    // it returns -1 instead of propagating.
    if (useTelemetry) {
      def rateLimited() = {
        debug("Telemetry event discarded due to rate limiting.")
        TOO_MANY_REQUESTS
      }
      // We try to reserve space in the Queue for rare events, but drop others.
      val r = try {
        // The queue holds 10 and the reserve is 5, so a non-rare event is accepted only while more
        // than 5 slots are free. At most 5 non-rare events can be queued, and rare events can use
        // the remaining slots.
        if (!event.rareEvent && (TelemetryContext.eventQueue.remainingCapacity <= TelemetryContext.rareEventReserve)) {
          rateLimited()
        } else if (TelemetryContext.eventQueue.offer(event)) {
          SUCCESS
        } else {
          rateLimited()
        }
      } catch {
        case NonFatal(e) =>
          debug(s"Telemetry event discarded due to exception: $e")
          ERROR
      }
      // The interval check runs even when the event was dropped, so a full queue still gets
      // flushed.
      val now = nowMillis()
      if (now - TelemetryContext.lastSent.get >= TelemetryContext.sendInterval) {
        // Set before draining so that later calls within the same interval skip the send.
        TelemetryContext.lastSent.set(now)
        emitEvents(nowMillis)
      }
      r
    } else SUCCESS
  }

  private def emitEvents(nowMillis: () => Long): Unit = {
    val eventsToSend = mutable.ListBuffer[TelemetryEvent]()
    // Draining on the caller's thread frees queue space at once, while posting happens
    // asynchronously.
    TelemetryContext.eventQueue.drainTo(eventsToSend.asJava)
    Future {
      eventsToSend foreach { event =>
        // Refreshed on each post, so the next interval counts from the last post attempt.
        TelemetryContext.lastSent.set(nowMillis())
        protectWithCircuitBreaker(rawPostEvent(event)) match {
          case Success(value) =>
            debug(s"Telemetry event sent: $value")
          case Failure(t) =>
            debug(s"Telemetry event failed: $t")
        }
      }
    } (executionContext).recover { case NonFatal(e) =>
      debug(s"Failed to send telemetry events: $e")
    } (executionContext)
  }

  def appKey: String

  def appVersion: String

  def hostProductVersion: String

  def isDC: Boolean

  def useTelemetry: Boolean

  def hostUrlHash: String

  /** Runs `task` guarded by a circuit breaker. */
  def protectWithCircuitBreaker[T](task: => Try[T]): Try[T]

  val executionContext: ExecutionContext

  def props: Map[String, String] = Map(
    "appVersion" -> appVersion,
    "isDataCenter" -> isDC.toString,
    "hostProductVersion" -> hostProductVersion
  )

  def appStarted(): Unit = collectEventDiscard(events.appStarted)
}
