/*
 * Adapts Bitbucket's ApplicationUser to the common person and platform user interfaces, with
 * implicit conversions both ways.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.bitbucket.common.{GenericPerson, PlatformUser}
import com.atlassian.bitbucket.user.ApplicationUser

/**
  * Wraps a Bitbucket ApplicationUser as a platform user.
  */
case class BitbucketUser(applicationUser: ApplicationUser) extends GenericPerson with PlatformUser {
  override def display: String = applicationUser.getDisplayName

  override def userKey: String = applicationUser.getSlug

  override def alternativeNames: Set[String] =
    // A null or empty email gives an empty set; otherwise the set holds just the email.
    Option(applicationUser.getEmailAddress).filter(_.nonEmpty).toSet
}

object BitbucketUser {

  /**
   * Throws ClassCastException if the PlatformUser is not a BitbucketUser.
   */
  implicit def asApplicationUser(bb: PlatformUser): ApplicationUser = bb.asInstanceOf[BitbucketUser].applicationUser

  implicit def asPlatformUser(appUser: ApplicationUser): PlatformUser = BitbucketUser(applicationUser = appUser)

}
