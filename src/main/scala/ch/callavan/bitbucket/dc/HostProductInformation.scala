/*
 * Reads the host application's build version string, parses it into a comparable major.minor.patch
 * value and checks it against a required minimum. Each check asks the properties service again, so
 * a malformed version throws on every call.
 */
package ch.callavan.bitbucket.dc

import com.atlassian.bitbucket.server.ApplicationPropertiesService

object HostProductInformation {

  case class SemVer(major: Int, minor: Int, patch: Int) extends Ordered[SemVer] {
    /**
     * Delegates to the given Ordering, so versions compare by major, then minor, then patch.
     */
    override def compare(that: SemVer): Int = implicitly[Ordering[SemVer]].compare(this, that)
  }
  object SemVer {
    given Ordering[SemVer] = Ordering.by(v => (v.major, v.minor, v.patch))

    // Drops any suffix after the first '-' and parses up to three dot-separated numbers
    def fromString(version: String): SemVer = {
      val parts = version.split('-')(0).split('.').toList
      parts match {
        // A single number such as "8" becomes 8.0.0. A non-numeric part makes toInt throw
        // NumberFormatException.
        case left :: Nil => SemVer(left.takeWhile(_ != '-').toInt, 0, 0)
        case left :: right :: Nil => SemVer(left.toInt, right.takeWhile(_ != '-').toInt, 0)
        case left :: right :: patch :: Nil => SemVer(left.toInt, right.toInt, patch.takeWhile(_ != '-').toInt)
        case _ => throw new IllegalArgumentException(s"Invalid version string: $version")
      }
    }
  }

  def rawBuildVersion(applicationPropertiesService: ApplicationPropertiesService): String =
    applicationPropertiesService.getBuildVersion

  def buildVersion(applicationPropertiesService: ApplicationPropertiesService): SemVer =
    SemVer.fromString(
      rawBuildVersion(applicationPropertiesService)
    )

  def atLeastBuildVersion(applicationPropertiesService: ApplicationPropertiesService, version: SemVer): Boolean =
    // For build "8.9.2" and minimum 8.10.0, minor 9 is below 10, so the result is false.
    buildVersion(applicationPropertiesService) >= version

}
