/*
 * Checks that saving a server with a Bamboo user leaves an error on that user's field until the
 * user has authorised the Bitbucket application link. The link points at a local Bitbucket server
 * that Using.resource closes when the test ends. The action gets null for every collaborator
 * except the link and impersonation services, plus a text provider that returns the key followed
 * by its arguments, so the authorisation URI appears in the error text.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import ch.callavan.bamboo.sonar4bamboo.SonarQubeEdition
import com.atlassian.applinks.api.application.bitbucket.BitbucketApplicationType
import com.atlassian.applinks.api.{ApplicationLink, ApplicationLinkService}
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.struts.TextProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.bitbucket.BitbucketStandIn

import java.net.URI
import scala.jdk.CollectionConverters._
import scala.util.Using

class SonarServerConfigActionBitbucketTest {

  @Test
  def bambooUserMustHaveAuthorisedTheBitbucketLink(): Unit = Using.resource(new BitbucketStandIn) { bitbucket =>
    val links = new ApplicationLinkService
    val link = new ApplicationLink("bb-1", "Bitbucket", classOf[BitbucketApplicationType], URI.create(bitbucket.getUrl), URI.create(bitbucket.getUrl))
    links.addApplicationLink(link)
    /** The errors of the Bamboo user field when an admin saves a server with that user. */
    def userErrors(): List[String] = {
      // Rebuilt on each call so errors from an earlier save cannot carry over.
      val action = new SonarServerConfigAction(null, null, links, new ImpersonationService, null, null, null, null)
      action.setTextProvider(new TextProvider {
        def getText(key: String): String = key
        def getText(key: String, args: Array[String]): String = (key +: args).mkString(" ")
      })
      action.bambooUserName = "ci"
      action.sonarEdition = SonarQubeEdition.COMMUNITY_EDITION.dbKey
      action.doCreate()
      // Only the errors on the Bamboo user field count; an empty list when that field has none.
      action.getFieldErrors.asScala.get(action.BambooUserNameField).toList.flatMap(_.asScala)
    }
    // the admin is sent to the link's authorisation page
    assertEquals(List(true), userErrors().map(_.endsWith("/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID=bb-1")))
    // Once user ci has authorised the link, the same save leaves the field without errors.
    link.authoriseUser("ci")
    assertEquals(Nil, userErrors())
  }
}
