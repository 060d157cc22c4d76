/*
 * Supplies the current time as a callable, from Bitbucket's time zone settings or from any given
 * expression.
 */
package ch.callavan.bitbucket.dc

import java.time.ZonedDateTime

import com.atlassian.bitbucket.timezone.TimeZoneService

import scala.jdk.OptionConverters._

trait BitbucketTime extends (() => ZonedDateTime)

object BitbucketTime {

  def fromTimeZoneService(timeZoneService: TimeZoneService): BitbucketTime =
    () => {
      // Uses the server time zone, or the default one when none is set.
      ZonedDateTime.now(
        timeZoneService.getServerTimeZone.toScala
          .getOrElse(timeZoneService.getDefaultTimeZone)
      )
    }

  def fromFunction(now: => ZonedDateTime): BitbucketTime =
    () => {
      now
    }
}
