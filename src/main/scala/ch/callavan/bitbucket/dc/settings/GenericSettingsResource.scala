/*
 * Serves REST endpoints that read, write and delete named app settings at global, project and
 * repository scope, and answers in JSON. Handlers that take a setting name look it up in the
 * abstract settings catalogue and turn an unknown name into a not-found response. For a known name
 * they get a scoped accessor from the abstract storage. Every PUT and DELETE runs inside a
 * RestPermissions check: global admin for global scope, project admin for a project and repo admin
 * for a repository. Repository answers are built by inheritedConfigAsString, which adds whether
 * the value comes from a parent scope and whether the app is enabled for that repository.
 */
package ch.callavan.bitbucket.dc.settings

import ch.callavan.atlassian.Logging
import ch.callavan.bitbucket.dc.rest.{RestPermissions, RestResource}
import ch.callavan.bitbucket.dc.settings.AppSettings.Setting
import ch.callavan.bitbucket.dc.settings.Scope.{Global, Project, Repo}
import ch.callavan.utils.ee.ServletResponse._
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.repository.{Repository, RepositoryService}
import com.atlassian.sal.api.websudo.WebSudoRequired
import io.circe.parser._
import javax.ws.rs._
import scala.jdk.CollectionConverters.{MapHasAsJava, _}

/**
 * Generic settings request handler
 */
abstract class GenericSettingsResource(
  i18nService: I18nService,
  repositoryService: RepositoryService,
  permissions: RestPermissions,
  navBuilder: NavBuilder) extends RestResource(i18nService, permissions.restResponses) with Logging {

  /**
   * Catalogue of known settings: findUntyped maps a name to a setting, and allSettings drives the
   * bulk project and repository listings.
   */
  protected def settings: AppSettings

  /**
   * Storage whose retrieveValue(setting) result is applied to a Scope, a project key or a
   * Repository to get an accessor for that setting's value there.
   */
  protected def settingStorage: StoredAppSettings

  /**
   * Reports only the value stored at exactly this scope: scopedAsString gives None when nothing is
   * set there, which becomes a null value in a 200 body, not a 404. Only an unknown setting name
   * yields not found.
   */
  private def responseForScope(settingName: String, scope: Scope) = {
    val response = for {
      setting <- settings.findUntyped(settingName)
      stringValue = settingStorage.retrieveValue(setting).apply(scope).scopedAsString
    } yield okJ(ConfigAsString(stringValue.orNull))
    response.getOrElse(notFound())
  }

  /**
   * inheritedStatus yields a triple (inherited flag, value, parent-scope value), and both values
   * are encoded back to strings by the setting itself. An unknown name gives a Left holding a
   * ready 404 with a message, so callers can fold Left and Right into one Response.
   */
  private def inheritedStatus(settingName: String, scope: Scope): Response Either InheritedValueAsString = {
    for {
      setting <- settings.findUntyped(settingName).toRight(statusJ(SC_NOT_FOUND, s"$settingName is not a known setting"))
      inheritedStatus = settingStorage.retrieveValue(setting).apply(scope).inheritedStatus()
      inherited = inheritedStatus._1
      value = setting.encode(inheritedStatus._2)
      valueOfParentScope = setting.encode(inheritedStatus._3)
    } yield InheritedValueAsString(value, inherited, valueOfParentScope)
  }

  @Path("settings-with-inheritance/{setting}")
  @jakarta.ws.rs.Path("settings-with-inheritance/{setting}")
  @GET
  @jakarta.ws.rs.GET
  @throws[InterruptedException]
  def getInheritedStatus(
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String,
    @QueryParam("scope") @jakarta.ws.rs.QueryParam("scope") scopeStr: String): Response = {
    (for {
      // A missing scope parameter is decoded from the empty string, which circe rejects, so the
      // caller gets a 400 rather than a null dereference. Each failing step leaves a ready
      // Response in Left, and the final fold(identity, identity) unwraps whichever side results.
      scope <- decode[Scope](Option(scopeStr).getOrElse(""))
        .left.map(err => statusJ(SC_BAD_REQUEST, s"Malformed scope query param `$scopeStr`: ${err.getMessage}"))
      // Global scope is not served here. Either.cond yields Left with a 307 redirect when the
      // scope is Global, sending the client to the global endpoint below, which is guarded by web
      // sudo.
      _ <- Either.cond(scope != Global, {}, {
        // The absolute Location is the instance base URL plus a fixed REST path, with the setting
        // name appended as given.
        val location = "Location" -> (navBuilder.buildAbsolute ++ s"/rest/codeowners/1.0/app-settings/global-settings-with-inheritance/$settingName")
        statusJ(SC_TEMPORARY_REDIRECT, "", header = Some(location))
      })
      status <- inheritedStatus(settingName, scope)
    } yield okJ(status)).fold(identity, identity)
  }

  @Path("global-settings-with-inheritance/{setting}")
  @jakarta.ws.rs.Path("global-settings-with-inheritance/{setting}")
  @GET
  @jakarta.ws.rs.GET
  @WebSudoRequired
  def getGlobalSettingWithInheritedStatus(
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String): Response = {
    // Left is already an error response; a Right is wrapped as a 200 JSON body.
    inheritedStatus(settingName, Global).fold(identity, okJ(_))
  }

  @Path("global/settings/{setting}")
  @jakarta.ws.rs.Path("global/settings/{setting}")
  @GET
  @jakarta.ws.rs.GET
  @WebSudoRequired
  def getGlobalSetting(
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String): Response = responseForScope(settingName, Global)

  @Path("global/settings/{setting}")
  @jakarta.ws.rs.Path("global/settings/{setting}")
  @PUT
  @jakarta.ws.rs.PUT
  @WebSudoRequired
  def putGlobalSetting(
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String, stringValue: String): Response = {
    // The raw request body is the new value; setGlobalSetting handles the permission check, the
    // lookup and parsing.
    setGlobalSetting(settingName, stringValue)
  }

  @Path("global/settings/{setting}")
  @jakarta.ws.rs.Path("global/settings/{setting}")
  @DELETE
  @jakarta.ws.rs.DELETE
  @WebSudoRequired
  def deleteGlobalSetting(
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String): Response = permissions.requiresGlobalAdmin {
    (for {
      setting <- settings.findUntyped(settingName)
      settingAccessor = settingStorage.retrieveValue(setting).apply(Global)
    } yield {
      // The delete happens first, and valueAsString is then read from the same accessor, so the
      // response shows what that accessor reports once the global value is gone.
      settingAccessor.delete()
      okJ(ConfigAsString(settingAccessor.valueAsString()))
    }).getOrElse(notFound())
  }

  @Path("projects/{projectKey}/settings")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings")
  @GET
  @jakarta.ws.rs.GET
  def getProjectSettings(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String): Response = {
    // Maps every known setting name to valueAsString at the project key; the single-setting GET
    // uses scopedAsString instead. If two settings share a name, toMap keeps the later one.
    val result = settings.allSettings.map(s => s.settingName -> settingStorage.retrieveValue(s).apply(projectKey).valueAsString()).toMap
    okJ(result.asJava)
  }

  @Path("projects/{projectKey}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings/{setting}")
  @GET
  @jakarta.ws.rs.GET
  def getProjectSetting(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String): Response = responseForScope(settingName, Project(projectKey))

  @Path("projects/{projectKey}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings/{setting}")
  @PUT
  @jakarta.ws.rs.PUT
  def enableProjectSetting(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") setting: String, stringValue: String): Response = {
    setProjectSetting(projectKey, setting, stringValue)
  }

  @Path("projects/{projectKey}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/settings/{setting}")
  @DELETE
  @jakarta.ws.rs.DELETE
  def removeProjectSetting(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String): Response = permissions.requiresProjectAdmin(projectKey) { _ =>
    (for {
      setting <- settings.findUntyped(settingName)
      settingAccessor = settingStorage.retrieveValue(setting).apply(Project(projectKey))
    } yield {
      // Deletes first and then reports the accessor's valueAsString, as the global delete does.
      settingAccessor.delete()
      okJ(ConfigAsString(settingAccessor.valueAsString()))
    }).getOrElse(notFound())
  }

  @Path("projects/{projectKey}/repos/{repoSlug}/settings")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings")
  @GET
  @jakarta.ws.rs.GET
  def getRepoSettings(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String): Response = {
    // getBySlug's result is wrapped in Option, so a null for an unknown repository becomes the
    // no-such-repo error response.
    Option(repositoryService.getBySlug(projectKey, repoSlug)).map { repo =>
      // Project values are resolved through the project-key overload of apply, not a Project scope
      // object.
      val projectSetting = settings.allSettings
        .map(s => s.settingName -> settingStorage.retrieveValue(s).apply(projectKey).valueAsString())
        .toMap
        .asJava
      val repoSetting = settings.allSettings.map { s =>
        s.settingName -> inheritedConfigAsString(s, repo)
      }.toMap.asJava

      // Body shape: {"project": {name: value}, "repo": {name: {value, inherited, appActive}}}.
      okJ(Map("project" -> projectSetting, "repo" -> repoSetting).asJava)
    }.getOrElse(noSuchRepoException(projectKey, repoSlug).getResponse)
  }

  @Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @GET
  @jakarta.ws.rs.GET
  def getRepoSetting(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String,
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String): Response = {
    (for {
      // An unknown repository and an unknown setting both give the same plain 404 here, unlike
      // getRepoSettings, which answers with the no-such-repo response.
      repo <- Option(repositoryService.getBySlug(projectKey, repoSlug))
      setting <- settings.findUntyped(settingName)
      // The repository scope is keyed by project key, slug and id taken from the looked-up
      // repository, and scopedAsString gives null in the body when nothing is set at that scope.
      value = settingStorage.retrieveValue(setting).apply(Repo(projectKey, repo.getSlug, repo.getId)).scopedAsString()
    } yield okJ(ConfigAsString(value.orNull))).getOrElse(notFound())
  }

  @Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @PUT
  @jakarta.ws.rs.PUT
  def enableRepoSetting(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String,
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") setting: String, stringValue: String): Response = {
    setRepoSetting(projectKey, repoSlug, setting, stringValue)
  }

  @Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @jakarta.ws.rs.Path("projects/{projectKey}/repos/{repoSlug}/settings/{setting}")
  @DELETE
  @jakarta.ws.rs.DELETE
  def removeRepoSetting(
    @PathParam("projectKey") @jakarta.ws.rs.PathParam("projectKey") projectKey: String,
    @PathParam("repoSlug") @jakarta.ws.rs.PathParam("repoSlug") repoSlug: String,
    @PathParam("setting") @jakarta.ws.rs.PathParam("setting") settingName: String): Response = permissions.requiresRepoAdmin(projectKey, repoSlug) { repo =>
    (for {
      setting <- settings.findUntyped(settingName)
      // The delete runs for its side effect inside the for. The yield then reports the value read
      // after removal, with its inherited flag and the app-active state.
      _ = settingStorage.retrieveValue(setting).apply(Repo(repo.getProject.getKey, repo.getSlug, repo.getId)).delete()
    } yield okJ(inheritedConfigAsString(setting, repo))).getOrElse(notFound())
  }

  /**
   * Reads the value at repository scope and marks it inherited when nothing is stored at exactly
   * that scope (scoped() is empty). It also reports whether the app-enabled setting is active for
   * this repository.
   */
  private def inheritedConfigAsString(setting: Setting[_], repo: Repository): InheritedConfigAsString = {
    val repoScope = Repo(repo.getProject.getKey, repo.getSlug, repo.getId)
    val value = settingStorage.retrieveValue(setting).apply(repoScope).valueAsString()
    // appEnabled is resolved through the Repository overload of apply, not the Repo scope built
    // above.
    val appActive = settingStorage.retrieveValue(settings.appEnabled).apply(repo).active()
    val isInherited = settingStorage.retrieveValue(setting).apply(repoScope).scoped().isEmpty
    InheritedConfigAsString(value, isInherited, appActive)
  }

  /**
   * Global PUT path: requires global admin and gives 404 for an unknown name. If putStringValue
   * rejects the string, it logs a warning with the value and answers an empty 400; otherwise it
   * echoes the submitted string.
   */
  private def setGlobalSetting(settingName: String, stringValue: String): Response = {
    permissions.requiresGlobalAdmin {
      settings.findUntyped(settingName)
        .map(settingStorage.retrieveValue(_).apply(Global))
        .map { setting =>
          setting.putStringValue(stringValue) match {
            case Left(throwable) =>
              warn(s"The setting $settingName was not able to process the string value $stringValue", throwable)
              badRequest("")
            case Right(_) =>
              okJ(ConfigAsString(stringValue))
          }
        }.getOrElse(notFound())
    }
  }

  /**
   * Same flow as setGlobalSetting, but gated on project admin for the key and written to Project
   * scope.
   */
  private def setProjectSetting(projectKey: String, settingName: String, stringValue: String) = {
    permissions.requiresProjectAdmin(projectKey) { _ =>
      settings.findUntyped(settingName)
        .map(settingStorage.retrieveValue(_).apply(Project(projectKey)))
        .map { setting =>
          setting.putStringValue(stringValue) match {
            case Left(throwable) =>
              warn(s"The setting $settingName was not able to process the string value $stringValue", throwable)
              badRequest("")
            case Right(_) =>
              okJ(ConfigAsString(stringValue))
          }
        }.getOrElse(notFound())
    }
  }

  /**
   * Unlike the global and project paths, an exception thrown by the write is logged and mapped to
   * an empty 500. Success returns the inherited view, not an echo of the input.
   */
  private def setRepoSetting(projectKey: String, repoSlug: String, settingName: String, stringValue: String) = {
    permissions.requiresRepoAdmin(projectKey, repoSlug) { repo =>
      settings.findUntyped(settingName)
        .map { setting =>
          try {
            // The scope uses the project key, slug and id of the repository handed over by the
            // permission check, not the raw path parameters.
            settingStorage.retrieveValue(setting).apply(Repo(repo.getProject.getKey, repo.getSlug, repo.getId)).putStringValue(stringValue) match {
              case Left(throwable) =>
                warn(s"The setting $settingName was not able to process the string value $stringValue", throwable)
                badRequest("")
              case Right(_) =>
                okJ(inheritedConfigAsString(setting, repo))
            }
          } catch {
            case e: Throwable =>
              error(s"There was an error while changing value of repo setting", e)
              internalError("")
          }
        }.getOrElse(notFound())
    }
  }
}
