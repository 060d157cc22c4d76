/*
 * Checks the current app's UPM plugin license and reports at most one problem. LicenseChecker
 * reads the license from PluginLicenseManager and turns validity, UPM license errors and a near
 * expiry date into a translation key. Warnings are dropped unless requested, and each remaining
 * key is replaced using a caller-supplied lookup such as LicenseChecker.translations.
 * AbuseDetection, built by create around the shared service, is asked only when no issue remains.
 */
package ch.callavan.atlassian.dc

import java.time.temporal.ChronoUnit.DAYS
import java.time.{Instant, ZonedDateTime}
import java.util.Optional
import ch.callavan.atlassian.dc.LicenseChecker.RichJOption
import ch.callavan.atlassian.dc.reflection.Invoker
import ch.callavan.atlassian.Logging
import com.atlassian.upm.api.license.PluginLicenseManager
import com.atlassian.upm.api.license.entity.LicenseError._
import com.atlassian.upm.api.license.entity.{LicenseError, PluginLicense}
import com.atlassian.upm.api.util.{Option => UpmOption}
import de.communardo.shared.LicenseAbuseDetectionService
import scala.jdk.OptionConverters._

/**
 * validateLicense returns at most one of these and never combines a license issue with an abuse
 * report.
 */
sealed trait LicenseIssue

/**
 * text and reason below start as translation keys and hold translated messages by the time
 * validateLicense returns.
 */
case class LicenseWarning(text: String) extends LicenseIssue
case class InvalidLicenseInfo(reason: String) extends LicenseIssue
/**
 * Carries the abuse service's text and link as given; it never passes through translations.
 */
case class EvalAbuseDetected(reason: String, contactLink: String) extends LicenseIssue

object LicenseChecker {

  // supporting only the "missing" asScala conversion of the UPM Option class
  final implicit class RichJOption[T](val optional: UpmOption[T]) {

    /**
     * A null UPM option gives null rather than None, so callers must match null themselves, as
     * validateLicense does.
     */
    def asScala: Option[T] =
      if (optional == null) null
      else optional.isDefined match {
        case true => Option(optional.get)
        case false => None
      }
  }

  /**
   * withDefault makes an unknown key come back unchanged, so translations("X")("other.key") yields
   * "other.key" rather than throwing.
   */
  def translations(appName: String): Map[String, String] =
    Map(
      "license.noinfo" -> (s"License could not be verified for $appName due " +
        "to an internal error."),
      "license.expired" -> (s"Your license of $appName has expired. " +
        "Please renew your license."),
      "license.evaluation.expired" -> (s"Your evaluation license of $appName " +
        s"has expired. If you like $appName, please consider buying " +
        "a permanent license."),
      "license.support.expired" -> (s"Your license of $appName Server " +
        "has expired. If you like this app, " +
        "please consider buying a permanent license."),
      "license.typemismatch" -> (s"Your $appName Server license does not " +
        "match the license for this installation. " +
        "Please get the right license and try again."),
      "license.usermismatch" -> (s"Your $appName installation is licensed for " +
        "a different number of users than your host " +
        "product installation."),
      "license.versionmismatch" -> (s"Your license for maintenance of " +
        s"$appName is not valid for this version. " +
        "Please renew your license."),
      "license.edition.mismatch" -> (s"Your license for maintenance " +
        s"of $appName is not valid for this edition. " +
        "Please renew your license."),
      "license.unknown.error" -> ("An unknown error occurred while " +
        s"retrieving license information for $appName."),
      "license.nolicense" -> (s"No license found for $appName. " +
        "Please go to the Universal Plug-in Manager to " +
        "purchase one."),
      "license.unresolved.exception" -> (s"Failed to retrieve license information for " +
        s"$appName app."),
      "license.expiring.soon.warning" -> (s"Your license of $appName will " +
        s"expire soon. If you like this app, " +
        "please consider to buy a permanent license."),
      "license.maintenance.expired" -> (s"Your maintenance has expired for " +
        s"your license of $appName. If you want to get " +
        "continuous updates and support, please consider " +
        "to re-new your license.")
    )
      .withDefault(identity) // fallback: use the keys also as values
}

class LicenseChecker(
  licenseManager: PluginLicenseManager,
  abuseDetection: AbuseDetection
) extends Logging {

  /**
   * Threshold in whole days for the expiring-soon warning on a valid license.
   */
  val TwoWeek = 14

  /**
   * Warnings are enabled and then discarded here, so a warning or an abuse report ends as None;
   * because a warning already fills the Option, abuse detection is not consulted in that case.
   */
  def validLicenseWithGracePeriod(
    translations: String => String
  ): Option[InvalidLicenseInfo] = validateLicense(translations, true).collect {
    // only let invalid license infos pass, but not warnings
    case x: InvalidLicenseInfo => x
  }

  /**
   * Check the license for current app.
   *
   * @param translations Map for translating possible errors
   * @param showLicenseWarnings If we should show warnings (condition function)
   * @param currentDate Overridable current date
   * @return If there's a problem with the license, returns one of
   *         [[InvalidLicenseInfo]], [[LicenseWarning]] or [[EvalAbuseDetected]]
   *         wrapped in a [[scala.Some]].
   */
  def validateLicense(
    translations: String => String,
    showLicenseWarnings: => Boolean,
    currentDate: Instant = Instant.now()
  ): Option[LicenseIssue] =
    (if (Option(licenseManager).isEmpty) {
      Some(InvalidLicenseInfo("license.noinfo"))
    } else {
      // The try covers every step, including the reflective expiry lookup and error mapping, so
      // any exception becomes the unresolved-exception result.
      try licenseManager.getLicense.asScala match {
        case Some(l) if l.isValid =>
          extractExpirationDate(l) match {
            case Some(expiryDate) =>
              // DAYS.between truncates to whole days and goes negative for a past expiry, which
              // also passes the check. For example, 14 days 23 hours gives 14, so a warning is
              // raised, while 15 days gives None.
              val daysToExpiry = DAYS.between(currentDate, expiryDate)
              if (daysToExpiry <= TwoWeek) {
                Some(LicenseWarning("license.expiring.soon.warning"))
              } else None
            case None => None
          }
        // This is an invalid license, and UPM's error picks the key.
        case Some(l) =>
          l.getError.asScala match {
            case Some(e: LicenseError) =>
              handleLicenseError(l, e)
            case _ =>
              warn("No license info found")
              Some(InvalidLicenseInfo("license.unknown.error"))
          }
        case None =>
          Some(InvalidLicenseInfo("license.nolicense"))
        // Reached only when asScala returned null. No issue is reported, so abuse detection still
        // runs.
        case null =>
          None
      } catch {
        case e: Exception =>
          warn("Failed to retrieve license information", e)
          Some(InvalidLicenseInfo("license.unresolved.exception"))
      }
    })
    // license warnings are only shown if requested
    .filter {
      // showLicenseWarnings is by-name and is evaluated only when a warning is present.
      case _: LicenseWarning => showLicenseWarnings
      case _ => true
    }
    .map {
      // Only these two types can occur here because EvalAbuseDetected is added afterwards by
      // orElse.
      case i: InvalidLicenseInfo => InvalidLicenseInfo(translations(i.reason))
      case w: LicenseWarning => LicenseWarning(translations(w.text))
    }
    .orElse(abuseDetection.detectAbuse) // otherwise report eval abuse info if available

  /**
   * Maintenance expiry is the only warning produced here, so hiding warnings lets such a license
   * pass with no issue.
   */
  private def handleLicenseError(
    l: PluginLicense,
    e: LicenseError
  ): Some[InvalidLicenseInfo | LicenseWarning] = e match {
    // An expired evaluation is checked first. A non-Data Center license whose maintenance lapsed
    // only gets a warning, and any other expiry is invalid.
    case EXPIRED =>
      if (l.isEvaluation)
        Some(InvalidLicenseInfo("license.evaluation.expired"))
      else if (!l.isDataCenter && l.isMaintenanceExpired)
        Some(LicenseWarning("license.maintenance.expired"))
      else
        Some(InvalidLicenseInfo("license.expired"))
    case TYPE_MISMATCH =>
      Some(InvalidLicenseInfo("license.typemismatch"))
    case USER_MISMATCH =>
      Some(InvalidLicenseInfo("license.usermismatch"))
    case VERSION_MISMATCH =>
      Some(InvalidLicenseInfo("license.versionmismatch"))
    case EDITION_MISMATCH =>
      Some(InvalidLicenseInfo("license.edition.mismatch"))
    // Errors not listed above are logged and reported with the generic key.
    case _ =>
      warn("Unknown license error")
      Some(InvalidLicenseInfo("license.unknown.error"))
  }

  private def extractExpirationDate(l: PluginLicense): Option[Instant] =
    try {
      // invoked reflectively so that this also compiles against older UPM
      // API versions
      val opt = Invoker.invoke[Optional[ZonedDateTime]](l, "getExpiryZonedDate")
      opt.map[Instant](d => d.toInstant).toScala
    } catch {
      // Only a missing method triggers the fallback; other exceptions reach validateLicense's
      // catch.
      case _: NoSuchMethodException =>
        // older UPM versions only provide a Joda time based expiry date
        val opt = Invoker.invoke[UpmOption[AnyRef /* Joda time */]](l, "getExpiryDate")
        opt.asScala.map { jodaTime =>
          // Reading millis reflectively avoids any compile-time dependency on Joda classes.
          val epochMillis = Invoker.invoke[Long](jodaTime, "getMillis")
          Instant.ofEpochMilli(epochMillis)
        }
    }

}

/**
 * A trait, so any implementation can be passed to LicenseChecker.
 */
trait AbuseDetection {
  def detectAbuse: Option[EvalAbuseDetected]
}

object AbuseDetection {
  /**
   * Create a wrapper for the abuse detection service that already
   * maps the result to our internally used case class.
   *
   * @param licenseAbuseDetectionService the abuse detection service
   */
  def create(
    licenseAbuseDetectionService: LicenseAbuseDetectionService
  ): AbuseDetection = new AbuseDetection {
    // The text and link are fetched only when the service reports abuse.
    def detectAbuse: Option[EvalAbuseDetected] = {
      if (licenseAbuseDetectionService.isAbuseDetected)
        Some(
          EvalAbuseDetected(
            licenseAbuseDetectionService.getLicenseAbuseInfoText,
            licenseAbuseDetectionService.getLicenseAbuseContactLink
          )
        )
      else None
    }
  }
}
