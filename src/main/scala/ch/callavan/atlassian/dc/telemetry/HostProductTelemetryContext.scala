/*
 * Supplies the shared telemetry code with facts about the host product and the app, all read from
 * the HostPlatform. It sends each event as a JSON POST to the Plausible event API, or to the
 * receiver named by a platform property. Each send goes through a circuit breaker. The breaker's
 * failure counter and opening time are fields of the instance, so every caller of the same context
 * shares them.
 */
package ch.callavan.atlassian.dc.telemetry

import ch.callavan.platform.HostPlatform
import ch.callavan.telemetry.{PlausibleEventAPIClient, TelemetryContext, TelemetryEvent}
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.HttpClients
import org.json.JSONObject
import org.slf4j.LoggerFactory

import java.util.concurrent.atomic.{AtomicInteger, AtomicLong}
import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._
import scala.util.hashing.MurmurHash3
import scala.util.{Failure, Success, Try, Using}

object HostProductTelemetryContext {
  /** A setting that points the telemetry at another receiver, e.g. one on this machine. */
  val TelemetryUrlProperty = "callavan.telemetry.url"
  /**
   * Three failures in a row open the breaker. It then stays open for 60000 ms, counted from the
   * latest failure that reached the threshold.
   */
  private val MaxFailures = 3
  private val ResetMillis = 60000L
}

/**
 * Sends the telemetry of an app on an Atlassian host product to the Plausible event API; nothing in
 * test mode.
 */
class HostProductTelemetryContext(platform: HostPlatform) extends TelemetryContext {
  import HostProductTelemetryContext._

  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Counts failures since the last success. The counter is not cleared when the minute ends, so
   * after the pause a single further failure stamps openedAt again and reopens the breaker.
   */
  private val failures = new AtomicInteger(0)
  private val openedAt = new AtomicLong(0)

  override def debug[T](msg: => T): Unit = if (logger.isDebugEnabled) logger.debug(String.valueOf(msg))

  override def appKey: String = platform.appKey

  override def appVersion: String = platform.pluginVersion

  override def hostProductVersion: String = platform.hostProductVersion

  override def isDC: Boolean = platform.isDC

  override def useTelemetry: Boolean = !platform.isTestMode

  /**
   * The base URL leaves the machine only as a 32-bit MurmurHash3 value in hex. A negative hash
   * prints as eight hex digits in two's complement.
   */
  override def hostUrlHash: String = MurmurHash3.stringHash(platform.baseUrl).toHexString

  override val executionContext: ExecutionContext = platform.executionContext

  private def telemetryUrl: String =
    platform.getProperty(TelemetryUrlProperty).getOrElse(PlausibleEventAPIClient.plausibleEventAPIUrl)

  /**
   * The result is the HTTP status code, and any exception from building or sending becomes a
   * Failure. Where a key is in both maps, the event's own props win because they are on the right
   * of ++. Using.resource closes both the response and the client, even when reading the status
   * throws.
   */
  override protected def rawPostEvent(event: TelemetryEvent): Try[Int] = Try {
    val body = new JSONObject()
      .put("name", event.name.toString)
      .put("url", s"app://$appKey/${event.pagePath}")
      .put("domain", PlausibleEventAPIClient.plausibleSiteDomain)
      .put("props", new JSONObject((props ++ event.props).asJava))
    val post = new HttpPost(telemetryUrl)
    post.setHeader("User-Agent", s"$appKey/$appVersion")
    post.setEntity(new StringEntity(body.toString, ContentType.APPLICATION_JSON))
    Using.resource(HttpClients.createDefault()) { client =>
      Using.resource(client.execute(post))(_.getStatusLine.getStatusCode)
    }
  }

  /** After three failures in a row no event is sent for a minute. */
  override def protectWithCircuitBreaker[T](task: => Try[T]): Try[T] =
    // Example: with failures at 3 and openedAt 30000 ms ago, the task is not run. At 60000 ms or
    // later it runs once more.
    if (failures.get >= MaxFailures && System.currentTimeMillis - openedAt.get < ResetMillis)
      Failure(new IllegalStateException("telemetry circuit breaker is open"))
    else {
      val result = task
      result match {
        case Success(_) => failures.set(0)
        // A Success that carries an error status code still resets the counter here, because only
        // a thrown exception yields a Failure.
        case Failure(_) => if (failures.incrementAndGet() >= MaxFailures) openedAt.set(System.currentTimeMillis)
      }
      result
    }
}
