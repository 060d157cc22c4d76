/*
 * Serves Boolean app settings over JAX-RS at project and repository scope, and every endpoint
 * carries both the javax and jakarta annotations so either namespace can route it. Reads go
 * straight to storageSetting, while writes and deletes first pass through the permissions wrapper
 * for project or repository admins. Each repository response is built by inheritedToggle, which
 * reads the repo-scoped value, whether that scope holds its own value, and the repository's
 * appEnabled value. Unknown setting names give notFound, and a missing repository gives notFound
 * or the no-such-repo response depending on the endpoint.
 */
package ch.callavan.bitbucket.dc.settings

import ch.callavan.bitbucket.dc.rest.{RestPermissions, RestResource}
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.repository.{Repository, RepositoryService}
import javax.ws.rs._

import scala.jdk.CollectionConverters._

/**
 * Base class for exposing app settings as a rest api on the repository and project level.
 *
 * @note can also inherit project settings
 *
 * == provided endpoints ==
 * - GET `/projects/$projectKey/settings`
 * - GET `/projects/$projectKey/settings/$setting`
 * - PUT `/projects/$projectKey/settings/$setting/enabled`
 * - PUT `/projects/$projectKey/settings/$setting/disabled`
 * - GET `/projects/$projectKey/repos/$repoSlug/settings`
 * - GET `/projects/$projectKey/repos/$repoSlug/settings/$setting`
 * - PUT `/projects/$projectKey/repos/$repoSlug/settings/$setting/enabled`
 * - PUT `/projects/$projectKey/repos/$repoSlug/settings/$setting/disabled`
 * - DELETE `/projects/$projectKey/repos/$repoSlug/settings/$setting`
 *
 * @param i18nService
 *   i18n
 * @param repositoryService
 *   lookup repositories
 * @param permissions
 *   check permissions for rest requests
 */
abstract class SettingsResource(
 i18nService: I18nService,
 repositoryService: RepositoryService,
 permissions: RestPermissions,
) extends RestResource(i18nService, permissions.restResponses) {
  /**
   * The concrete subclass supplies this catalogue of settings: find looks one up by name,
   * allSettingsTyped lists them, and it holds the appEnabled switch.
   */
  def settings: AppSettings
  /**
   * Store that reads, enables and deletes a setting's value for a given scope; the subclass
   * supplies it as well.
   */
  def storageSetting: StoredAppSettings

  // PROJECTS
  @GET
  @jakarta.ws.rs.GET
  @Path("projects/{projectKey}/settings")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings")
  def getProjectSettings(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String
 ) = {
    // Maps each Boolean setting's name to its active value for the project; if two settings shared
    // a name, toMap would keep the last one.
    val result = settings
      .allSettingsTyped[Boolean]
      .map { s =>
        s.settingName -> storageSetting.retrieveValue(s)(projectKey).active
      }.toMap
    // The Scala map is converted to a Java map for the response body.
    okJ(result.asJava)
  }

  @GET
  @jakarta.ws.rs.GET
  @Path("projects/{projectKey}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings/{setting}")
  def getProjectSetting(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
   @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String
 ) = {
    // Option comprehension: an unknown setting name short-circuits to None, which becomes notFound
    // below.
    val response = for {
      s <- settings.find[Boolean](settingName)
      enabled = storageSetting.retrieveValue(s)(Scope.Project(projectKey)).active
    } yield okJ(ToggleConfig(enabled))
    response.getOrElse(notFound())
  }

  @PUT
  @jakarta.ws.rs.PUT
  @Path("projects/{projectKey}/settings/{setting}/enabled")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings/{setting}/enabled")
  def enableProjectSetting(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
   @PathParam("setting") @jakarta.ws.rs.PathParam("setting") setting: String
 ) = {
    setProjectSetting(projectKey, setting, enable = true)
  }

  @PUT
  @jakarta.ws.rs.PUT
  @Path("projects/{projectKey}/settings/{setting}/disabled")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings/{setting}/disabled")
  def disableAppProjectSetting(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
   @PathParam("setting") @jakarta.ws.rs.PathParam("setting") setting: String
 ) = {
    setProjectSetting(projectKey, setting, enable = false)
  }

  // REPOSITORIES
  @GET
  @jakarta.ws.rs.GET
  @Path("projects/{projectKey}/repos/{repoSlug}/settings")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings")
  def getRepoSettings(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String
  ) =
    // Option turns a null lookup into None, which falls through to the no-such-repo response.
    Option(repositoryService.getBySlug(projectKey, repoSlug))
      .map { repo =>
        // Project-level values, keyed by setting name, for the project named in the path.
        val projectSetting = settings
          .allSettingsTyped[Boolean]
          .map { s =>
            s.settingName -> storageSetting.retrieveValue(s)(projectKey).active
          }
          .toMap
          .asJava

        // Per-setting repository toggles, each with the inherited and appActive flags from
        // inheritedToggle.
        val repoSetting = settings
          .allSettingsTyped[Boolean]
          .map { s =>
            s.settingName -> inheritedToggle(s, repo)
          }
          .toMap
          .asJava

        // asJava converts only the outer map, which is why both inner maps were converted first;
        // the body has the keys project and repo.
        okJ(Map("project" -> projectSetting, "repo" -> repoSetting).asJava)
      }
      .getOrElse(noSuchRepoException(projectKey, repoSlug).getResponse)

  @GET
  @jakarta.ws.rs.GET
  @Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  def getRepoSetting(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
   @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String,
   @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String
 ) = {
    // Both lookups must succeed; a missing repository or an unknown setting yields notFound here,
    // unlike getRepoSettings.
    val response = for {
      repo <- Option(repositoryService.getBySlug(projectKey, repoSlug))
      setting <- settings.find[Boolean](settingName)
      toggle = inheritedToggle(setting, repo)
    } yield okJ(toggle)
    response.getOrElse(notFound())
  }

  @PUT
  @jakarta.ws.rs.PUT
  @Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}/enabled")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}/enabled")
  def enableRepoSetting(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
   @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String,
   @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String
 ) = setRepoSetting(projectKey, repoSlug, settingName, enable = true)

  @PUT
  @jakarta.ws.rs.PUT
  @Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}/disabled")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}/disabled")
  def disableRepoSetting(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
   @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String,
   @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String
 ) = setRepoSetting(projectKey, repoSlug, settingName, enable = false)

  @DELETE
  @jakarta.ws.rs.DELETE
  @Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  def removeRepoSetting(
   @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
   @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String,
   @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String
 ) =
    // requiresRepoAdmin resolves the repository and hands it to the block.
    permissions.requiresRepoAdmin(projectKey, repoSlug) { repo =>
      settings
        .find[Boolean](settingName)
        .map { setting =>
          // Only the repository-scoped value is deleted; the scope is rebuilt from the resolved
          // repo rather than from the path strings.
          storageSetting
            .retrieveValue(setting)(Scope.Repo(repo.getProject.getKey, repo.getSlug, repo.getId))
            .delete()
          // Built after the delete so that the response shows the stored state once the repo value
          // is gone.
          okJ(inheritedToggle(setting, repo))
        }.getOrElse(notFound())
    }

  // effective repo value, whether it falls back to the project value, and whether the app is active
  private def inheritedToggle(
    setting: AppSettings.Setting[Boolean],
    repo: Repository
  ) = {
    // Scope built from the repository's project key, slug and id, used for both reads of the
    // setting below.
    val repoScope = Scope.Repo(repo.getProject.getKey, repo.getSlug, repo.getId)
    val enabled = storageSetting.retrieveValue(setting)(repoScope).active
    // App-wide activation is looked up with the repository itself as the scope argument.
    val appActive = storageSetting.retrieveValue(settings.appEnabled)(repo).active
    // Inherited when the repo scope holds no value of its own: an empty scoped gives
    // InheritedToggleConfig(active, true, appActive).
    val isInherited = storageSetting.retrieveValue(setting)(repoScope).scoped.isEmpty
    InheritedToggleConfig(enabled, isInherited, appActive)
  }

  /**
   * Writes the project-scoped value and echoes the requested flag as ToggleConfig without reading
   * it back; an unknown name gives notFound.
   */
  private def setProjectSetting(projectKey: String, settingName: String, enable: Boolean) =
    permissions.requiresProjectAdmin(projectKey) { _ =>
      settings
        .find[Boolean](settingName)
        .map(s => storageSetting.retrieveValue(s)(Scope.Project(projectKey)))
        .map { setting =>
          setting.enable(enable)
          okJ(ToggleConfig(enable))
        }.getOrElse(notFound())
    }

  /**
   * Writes the repository-scoped value, then answers with inheritedToggle read after the write, so
   * the body also carries inherited and appActive.
   */
  private def setRepoSetting(projectKey: String, repoSlug: String, settingName: String, enable: Boolean) =
    permissions.requiresRepoAdmin(projectKey, repoSlug) { repo =>
      settings
        .find[Boolean](settingName)
        .map { setting =>
          storageSetting
            .retrieveValue(setting)(Scope.Repo(repo.getProject.getKey, repo.getSlug, repo.getId))
            .enable(enable)
          okJ(inheritedToggle(setting, repo))
        }.getOrElse(notFound())
    }
}
