package ch.callavan.bamboo.sonar4bamboo.bitbucket

import ch.callavan.bamboo.sonar4bamboo.Logging
import com.atlassian.applinks.api.application.bitbucket.BitbucketApplicationType
import com.atlassian.applinks.api.{ApplicationLink, ApplicationLinkService}
import com.atlassian.sal.api.net.{Request, Response, ReturningResponseHandler}
import org.json.JSONObject

import java.net.URLEncoder
import java.nio.charset.StandardCharsets.UTF_8
import scala.jdk.CollectionConverters._

/**
 * Bitbucket's REST API, called through the application link as the current (impersonated) user.
 * A user who has not authorised the link makes the calls throw CredentialsRequiredException.
 */
class BitbucketClient(applicationLinkService: ApplicationLinkService) extends Logging {

  private def links: Seq[ApplicationLink] =
    applicationLinkService.getApplicationLinks(classOf[BitbucketApplicationType]).asScala.toSeq

  private def primaryLink: ApplicationLink =
    Option(applicationLinkService.getPrimaryApplicationLink(classOf[BitbucketApplicationType]))
      .getOrElse(throw new IllegalStateException("No application link to Bitbucket is configured."))

  /** The link of the Bitbucket that serves the repository, else the primary one. */
  private def linkFor(repo: BitbucketRepository): ApplicationLink =
    links.find(l => l.getRpcUrl.getHost == repo.host || l.getDisplayUrl.getHost == repo.host).getOrElse(primaryLink)

  private def get(link: ApplicationLink, url: String): JSONObject =
    link.createAuthenticatedRequestFactory()
      .createRequest(Request.MethodType.GET, url)
      .executeAndReturn(new ReturningResponseHandler[Response, JSONObject] {
        override def handle(resp: Response): JSONObject =
          if (resp.isSuccessful) new JSONObject(resp.getResponseBodyAsString)
          else throw new IllegalStateException(
            s"Bitbucket (${link.getDisplayUrl}) answered $url with ${resp.getStatusCode} ${resp.getStatusText}")
      })

  private def repoPath(repo: BitbucketRepository) =
    s"/rest/api/1.0/projects/${repo.projectKey}/repos/${repo.slug}"

  /** Throws CredentialsRequiredException when the current user has not authorised the link. */
  def checkBitbucketConnection(): Unit = get(primaryLink, "/rest/api/1.0/projects?limit=1")

  /** The open pull request whose source is the branch. */
  def findPullRequest(repo: BitbucketRepository, branch: String): Option[PullRequest] = {
    val at = URLEncoder.encode(s"refs/heads/$branch", UTF_8)
    val values = get(linkFor(repo), s"${repoPath(repo)}/pull-requests?state=OPEN&direction=OUTGOING&at=$at")
      .getJSONArray("values")
    (0 until values.length()).headOption.map(i => PullRequest(values.getJSONObject(i).getLong("id")))
  }

  /** The files that the pull request changes, page by page. */
  def findChangedFiles(repo: BitbucketRepository, pr: PullRequest): Seq[ChangedFile] = {
    val link = linkFor(repo)
    Iterator.unfold(Option(0)) {
      case None => None
      case Some(start) =>
        val page = get(link, s"${repoPath(repo)}/pull-requests/${pr.id}/changes?start=$start&limit=500")
        val values = page.getJSONArray("values")
        val files = (0 until values.length()).map(i => ChangedFile(values.getJSONObject(i).getJSONObject("path").getString("toString")))
        val next = if (page.optBoolean("isLastPage", true)) None else Some(page.getInt("nextPageStart"))
        Some(files -> next)
    }.flatten.toSeq
  }
}
