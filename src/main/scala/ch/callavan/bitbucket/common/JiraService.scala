/*
 * Looks up Jira issues through Bitbucket's application links to Jira and turns each outcome into
 * either a parsed issue or a message for the user. fetchJiraIssues gathers keys from the commits,
 * PR title and message, and calls fetchJira once per distinct key. fetchJira tries each linked
 * Jira in turn and stops at the first that returns the issue. fetchJiraIssue does the REST GET for
 * one key on one link and maps HTTP, parse and credential failures to messages.
 */
package ch.callavan.bitbucket.common

import ch.callavan.atlassian.Logging
import com.atlassian.applinks.api.application.jira.JiraApplicationType
import com.atlassian.applinks.api.{ApplicationLink, ApplicationLinkService, CredentialsRequiredException}
import com.atlassian.sal.api.net.{Request, Response, ReturningResponseHandler}
import io.circe.parser.parse

import scala.jdk.CollectionConverters._
import scala.util.Try
import scala.util.control.NonFatal

class JiraService(linkService: ApplicationLinkService) extends Logging {

  import JiraEncodings.given

  /**
   * Left holds one message per link tried, e.g. two links both answering 404 give two messages;
   * with no Jira links at all the Left is empty.
   */
  def fetchJira(key: String): Either[Seq[String], JiraIssue] = {
    val links = linkService.getApplicationLinks(classOf[JiraApplicationType]).asScala.toSeq
    val errors = Seq.newBuilder[String]
    for (link <- links) {
      fetchJiraIssue(key, link) match {
        case Right(found) =>
          return Right(found)
        case Left(error) =>
          errors.addOne(error)
      }
    }
    Left(errors.result())
  }

  def fetchJiraIssues(prTitle: String, prMessage: String, commits: Seq[BasicCommit]): JiraInfo = {
    // distinct Jira keys from commits and the PR title and message
    val jiraKeys: Set[String] =
      JiraGlobals.extractJiraKeys(commits) ++ JiraGlobals.extractJiraKeys(prTitle) ++ JiraGlobals.extractJiraKeys(
        prMessage,
      )

    // Keys form a Set, so a key named in both a commit and the title is fetched only once.
    val jiraIssues: Set[Either[Seq[String], JiraIssue]] = jiraKeys.map(fetchJira)

    val errors: Set[String] = jiraIssues.collect { case Left(es) =>
      es
    }.flatten
    val issueInfo: Set[JiraIssue] = jiraIssues.collect { case Right(jIssue) =>
      jIssue
    }

    JiraInfo(errors.toSeq, issueInfo.toSeq)
  }

  private def fetchJiraIssue(key: String, link: ApplicationLink): Either[String, JiraIssue] = {
    val httpClient = link.createAuthenticatedRequestFactory()
    Try {
      val req = httpClient.createRequest(Request.MethodType.GET, s"/rest/api/2/issue/$key")
      req.executeAndReturn(new ReturningResponseHandler[Response, Either[String, JiraIssue]] {
        override def handle(resp: Response): Either[String, JiraIssue] =
          if (resp.isSuccessful) {
            val body = resp.getResponseBodyAsString
            // Decoding uses the JiraIssue decoder from the JiraEncodings given import; logs show
            // the RPC URL, user messages only the display URL.
            parse(body)
              .flatMap(_.as[JiraIssue]) match {
              case Right(issue) =>
                Right(issue)
              case Left(error) =>
                warn(s"Failed to parse Jira (${link.getRpcUrl}) answer $error")
                Left(s"Failed to parse Jira (${link.getDisplayUrl}) issue $key.")
            }
          } else {
            info(
              s"Failed to fetch Jira (${link.getRpcUrl}). Got response ${resp.getStatusCode} ${resp.getEntity(classOf[String])}",
            )
            // A 404 gets its own hint to check the key; any other status reports code and status
            // text.
            if (resp.getStatusCode == 404) {
              Left(s"Failed to find Jira (${link.getDisplayUrl}) issue $key. Double check that it exists.")
            } else {
              Left(
                s"Failed to fetch Jira (${link.getDisplayUrl}) issue $key with HTTP error ${resp.getStatusCode} ${resp.getStatusText}.",
              )
            }
          }
      })
    }.recover {
      case c: CredentialsRequiredException =>
        warn(s"Failed to contact Jira(${link.getRpcUrl}) for issue $key", c)
        Left(
          s"Failed to authenticate against Jira (${link.getDisplayUrl}) to fetch issue $key. Please [authenticate](${c.getAuthorisationURI}) and ask `/aira` again.",
        )
      // Fatal throwables are not matched here, so get rethrows them.
      case NonFatal(t) =>
        warn(s"Failed to contact Jira(${link.getRpcUrl}) for issue $key", t)
        Left(s"Unknown error occurred while contacting Jira (${link.getDisplayUrl}) for issue $key")
    }.get
  }
}
