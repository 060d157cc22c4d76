/*
 * Guards REST handler bodies with Bitbucket permission checks: each public method resolves a
 * repository or project, or checks global rights, validates the caller's permission, and only then
 * runs the supplied block to build the response. A null lookup becomes a not-found response, and a
 * failed validation becomes a localized forbidden response through notAdminResponse. Both
 * repository entry points, by slug or by id, feed one private method with lazily evaluated
 * arguments.
 */
package ch.callavan.bitbucket.dc.rest

import ch.callavan.utils.ee.rs.{NotFoundException, RestResponses}
import ch.callavan.utils.rest.RestErrorMessage
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.permission.{Permission, PermissionValidationService}
import com.atlassian.bitbucket.project.{Project, ProjectService}
import com.atlassian.bitbucket.repository.{Repository, RepositoryService}
import com.atlassian.bitbucket.AuthorisationException

import scala.util.{Failure, Success, Try}

/** Helper for verifying user permissions */
class RestPermissions(
  permissionValidationService: PermissionValidationService,
  repositoryService: RepositoryService,
  projectService: ProjectService)(
  i18nService: I18nService,
  val restResponses: RestResponses)
extends RestResource(i18nService, restResponses) {

  // repo

  def requiresRepoRead(projectKey: String, repoSlug: String)(block: Repository => R) =
    requiresRepoPermission(projectKey, repoSlug, Permission.REPO_READ)(block)

  def requiresRepoAdmin(projectKey: String, repoSlug: String)(block: Repository => R) =
    requiresRepoPermission(projectKey, repoSlug, Permission.REPO_ADMIN)(block)

  def requiresRepoAdmin(repoId: Int)(block: Repository => R) =
    requiresRepoPermission(repoId, Permission.REPO_ADMIN)(block)

  def requiresRepoPermission(projectKey: String, repoSlug: String, permission: Permission)(block: Repository => R) =
    requiresRepoPermission(
      Option(repositoryService.getBySlug(projectKey, repoSlug)),
      noSuchRepoException(projectKey, repoSlug),
      permission,
      block)

  def requiresRepoPermission(repoId: Int, permission: Permission)(block: Repository => R) =
    requiresRepoPermission(
      Option(repositoryService.getById(repoId)),
      noSuchRepoException(repoId),
      permission,
      block)

  /**
   * Both repo and notFoundException are by-name, so the lookup runs inside the try and the
   * exception is built only when no repository is found.
   */
  private def requiresRepoPermission(
    repo: => Option[Repository],
    notFoundException: => NotFoundException,
    permission: Permission,
    block: Repository => R) = try {

      repo.map { repo =>
        // Validation signals denial by throwing, so block runs only after it passes; because block
        // also runs inside the try, an AuthorisationException thrown by block itself becomes the
        // same forbidden response.
        permissionValidationService.validateForRepository(repo, permission)
        block(repo)
      }.getOrElse(notFoundException.getResponse)

  } catch {
    // Resolves the message key callavan.adminconfig.not.repoAdmin.error.
    case _: AuthorisationException => notAdminResponse("repoAdmin")
  }

  // project

  def requiresProjectAdmin(projectKey: String)(block: Project => R) = {
    try {
      // Same pattern as the repository check: an unknown key gives not-found, and a failed
      // PROJECT_ADMIN check gives the projectAdmin message.
      Option(projectService.getByKey(projectKey)).map { project =>
        permissionValidationService.validateForProject(project, Permission.PROJECT_ADMIN)

        block(project)
      }.getOrElse(noSuchProjectException(projectKey).getResponse)
    } catch {
      case _: AuthorisationException => notAdminResponse("projectAdmin")
    }
  }

  // global

  def requiresGlobalAdmin(block: => R) = {
    // Try catches any non-fatal exception from validation, not only AuthorisationException; block
    // is evaluated outside the Try, so its own exceptions propagate.
    Try(permissionValidationService.validateForGlobal(Permission.ADMIN)) match {
      case Success(()) => block
      case Failure(_) => notAdminResponse("admin")
    }
  }
  
  /**
   * The level selects the message key, e.g. "admin" gives "callavan.adminconfig.not.admin.error".
   */
  protected def notAdminResponse(level: String) = restResponses.forbidden(RestErrorMessage(
    i18nService.getMessage(s"callavan.adminconfig.not.$level.error")).asRestEntity)
}
