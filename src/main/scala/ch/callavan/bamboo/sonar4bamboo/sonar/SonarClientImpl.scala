/*
 * Implements the Sonar client by building Sonar web API URLs from the server base URL and handing
 * each to the inherited doGet or doPost, together with a callback that turns the response body
 * into the result. Every call returns an Either, so a ResponseError from the request passes
 * through unchanged while the callback's value ends up on the Right side. The JSON callbacks read
 * fields by name from org.json objects. Edition detection chains two requests, checking languages
 * first and installed plugins only after that, and makes no request at all for SonarCloud URLs.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

import java.net.URLEncoder

import ch.callavan.bamboo.sonar4bamboo.SonarQubeEdition
import ch.callavan.sonar.SonarServer
import org.apache.maven.artifact.versioning.{ArtifactVersion, DefaultArtifactVersion}
import org.json.JSONObject

import scala.collection.mutable
import scala.concurrent.duration.FiniteDuration

class SonarClientImpl extends SonarClient with HttpClientWrapper {

  /**
   * Fetches the given compute engine task URL as is, with credentials, and returns only its nested
   * task object rather than the whole response.
   */
  override def getAnalysisStatus(ceTaskUrl: String, credentials: Credentials): Either[ResponseError, JSONObject] = {
    doGet(ceTaskUrl, { response =>
      val json = new JSONObject(response)
      json.getJSONObject("task")
    }, Some(credentials))
  }

  /**
   * Returns one formatted message per failing condition. The conditions array is read only when
   * the overall status is ERROR, so any other overall status yields an empty list. Example:
   * overall ERROR with one OK condition and one ERROR condition gives a one-element list.
   */
  override def getFailingQualityGates(analysisId: String, sonarServerUrl: String, credentials: Credentials): Either[ResponseError, List[String]] = {
    val url = s"${sonarServerUrl}/api/qualitygates/project_status?analysisId=$analysisId"
    doGet(url, { response =>
      val failingQualityGates = mutable.ListBuffer[String]()
      val json = new JSONObject(response)
      val projectStatus = json.getJSONObject("projectStatus")
      val overallStatus = projectStatus.getString("status")
      if (overallStatus == "ERROR") {
        val conditions = projectStatus.getJSONArray("conditions")
        for (i <- 0 until conditions.length()) {
          val qualityGateStatus = conditions.getJSONObject(i)
          if (qualityGateStatus.getString("status") == "ERROR") {
            val alertText = SonarUtils.formatQualityGateError(qualityGateStatus)
            failingQualityGates += alertText
          }
        }
      }
      failingQualityGates.toList
    }, Some(credentials))
  }

  /**
   * Maps each entry of the branches array to a SonarBranch by its name field, keeping the server's
   * order; an empty array gives an empty sequence.
   */
  override def getBranches(projectKey: String,
                           sonarServerUrl: String,
                           credentials: Credentials): Either[ResponseError, Seq[SonarBranch]] = {
    val url = s"$sonarServerUrl/api/project_branches/list?project=$projectKey"
    doGet(url, { response =>
      val branches = new JSONObject(response).getJSONArray("branches")
      (0 until branches.length())
        .map(i => SonarBranch(branches.getJSONObject(i).getString("name")))
    }, Some(credentials))
  }

  override def createProjectLink(projectKey: String,
                                 bambooBuildResultUrl: String,
                                 linkName: String,
                                 sonarServerUrl: String,
                                 credentials: Credentials): Either[ResponseError, Unit] = {
    // The link name and target URL are percent-encoded because they go into the query string and
    // may contain spaces, ampersands or slashes; URLEncoder encodes a space as a plus sign.
    val linkNameEnc = URLEncoder.encode(linkName, "UTF-8")
    val bambooBuildResultUrlEnc = URLEncoder.encode(bambooBuildResultUrl, "UTF-8")
    val url = s"$sonarServerUrl/api/project_links/create?projectKey=$projectKey&name=$linkNameEnc&url=$bambooBuildResultUrlEnc"
    // The response body is ignored, so success is only the Right produced by the request itself.
    doPost(url, { _ => () }, Some(credentials))
  }

  /**
   * Collects the id and name of each project link; the id is the value deleteProjectLink takes.
   */
  override def searchProjectLinks(projectKey: String,
                                  sonarServerUrl: String,
                                  credentials: Credentials): Either[ResponseError, Seq[ProjectLink]] = {
    val url = s"$sonarServerUrl/api/project_links/search?projectKey=$projectKey"
    doGet(url, { response =>
      val json = new JSONObject(response)
      val links = json.getJSONArray("links")
      (0 until links.length())
        .map(i => ProjectLink(links.getJSONObject(i).getString("id"), links.getJSONObject(i).getString("name")))
    }, Some(credentials))
  }

  override def deleteProjectLink(linkId: String,
                                 sonarServerUrl: String,
                                 credentials: Credentials): Either[ResponseError, Unit] = {
    val url = s"$sonarServerUrl/api/project_links/delete?id=$linkId"
    doPost(url, { _ => () }, Some(credentials))
  }

  /**
   * Returns the valid flag of the validation response, so Right(false) means the server answered
   * but reported the credentials as not valid.
   */
  override def authenticate(sonarServerUrl: String, credentials: Credentials): Either[ResponseError, Boolean] = {
    val url = s"$sonarServerUrl/api/authentication/validate"
    doGet(url, { response =>
      new JSONObject(response).getBoolean("valid")
    }, Some(credentials))
  }

  /**
   * Sends no credentials and treats the whole response body as a version string, which
   * DefaultArtifactVersion splits into numeric parts, e.g. 8.9.1 gives major 8, minor 9,
   * incremental 1.
   */
  override def getSonarVersion(sonarServerUrl: String): Either[ResponseError, ArtifactVersion] = {
    val url = s"$sonarServerUrl/api/server/version"
    doGet(url, { response =>
      new DefaultArtifactVersion(response)
    })
  }

  override def getSonarQubeEdition(sonarServerUrl: String,
                                   credentials: Credentials,
                                   requestTimeout: FiniteDuration): Either[ResponseError, SonarQubeEdition] = {
    // SonarCloud counts as commercial edition without any request being sent.
    if (SonarServer.isSonarCloud(sonarServerUrl)) {
      return Right(SonarQubeEdition.COMMERCIAL_EDITION)
    }

    val languageUrl = s"$sonarServerUrl/api/languages/list"
    val callback: String => Boolean = (response: String) => {
      val jsonObject = new JSONObject(response)
      val languages = jsonObject.getJSONArray("languages")
      // we rely on the fact, that only the commercial edition features the C++ language
      (0 until languages.length())
        .map(i => languages.getJSONObject(i).getString("key"))
        .contains("cpp")
    }

    // Passes the caller's timeout, as the plugin lookup below also does.
    val hasCommercialLanguage = doGet(languageUrl, callback, Some(credentials), requestTimeout)
    // Only a non-commercial result triggers the second request; a Left from either request is
    // returned unchanged.
    hasCommercialLanguage.flatMap(isCommercial => {
      if (isCommercial) {
        Right(SonarQubeEdition.COMMERCIAL_EDITION)
      } else {
        hasBranchPluginInstalled(sonarServerUrl, credentials, requestTimeout) match {
          case Right(installed) =>
            if (installed) {
              Right(SonarQubeEdition.COMMUNITY_EDITION_BRANCH)
            } else {
              Right(SonarQubeEdition.COMMUNITY_EDITION)
            }
          case Left(err) => Left(err)
        }
      }
    })
  }

  /**
   * Reports whether any installed plugin has the key communityBranchPlugin, which picks between
   * the two community edition values; an empty plugin list gives false.
   */
  private def hasBranchPluginInstalled(sonarServerUrl: String,
                                       credentials: Credentials,
                                       requestTimeout: FiniteDuration): Either[ResponseError, Boolean] = {
    val pluginsUrl = s"$sonarServerUrl/api/plugins/installed"
    val callback: String => Boolean = (response: String) => {
      val jsonObject = new JSONObject(response)
      val plugins = jsonObject.getJSONArray("plugins")
      val pluginKeys = (0 until plugins.length())
        .map(i => plugins.getJSONObject(i).getString("key"))
      pluginKeys.contains("communityBranchPlugin")
    }
    doGet(pluginsUrl, callback, Some(credentials), requestTimeout)
  }

}
