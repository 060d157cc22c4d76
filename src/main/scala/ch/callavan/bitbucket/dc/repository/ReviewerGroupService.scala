/*
 * Helpers over Bitbucket's ReviewerGroupService that fetch all reviewer groups of a scope page by
 * page, narrow them to one scope type for a repository or project, and copy a group onto a
 * repository.
 */
package ch.callavan.bitbucket.dc.repository

import ch.callavan.bitbucket.dc.Utils
import com.atlassian.bitbucket.project.Project
import com.atlassian.bitbucket.pull.reviewer.{
  ReviewerGroup,
  ReviewerGroupCreateRequest,
  ReviewerGroupService
}
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scope.{Scope, ScopeType, Scopes}

object ReviewerGroupService {

  def findByScope(
      reviewerGroupService: ReviewerGroupService,
      scope: Scope
  ): Iterable[ReviewerGroup] = {
    // Fetches pages of 100 groups through Utils.page, passing each page request to findByScope.
    Utils
      .page(100)(pageRequest => reviewerGroupService.findByScope(scope, pageRequest))
  }

  def findAllByScopeAndScopeType(
      reviewerGroupService: ReviewerGroupService,
      scope: AnyRef,
      scopeType: ScopeType = ScopeType.REPOSITORY
  ): List[ReviewerGroup] = {
    // A repository maps to its repository scope; a project needs a scopeType other than the
    // REPOSITORY default, so callers pass for example ScopeType.PROJECT.
    val resolvedScope = scope match {
      case repository: Repository => Scopes.repository(repository)
      case project: Project =>
        assert(scopeType != ScopeType.REPOSITORY, "ScopeType.REPOSITORY is illegal for projects.")
        Scopes.project(project)
      case _ => assert(false, "ScopeType.REPOSITORY is illegal for projects.")
    }

    // Keeps only groups whose own scope type equals scopeType; for example, a project with
    // ScopeType.PROJECT keeps just the groups defined on that project.
    findByScope(reviewerGroupService, resolvedScope.asInstanceOf[Scope]).filter(g =>
      g.getScope.getType == scopeType
    ).toList
  }

  def createFromExistingGroup(
      reviewerGroupService: ReviewerGroupService,
      reviewerGroup: ReviewerGroup,
      repository: Repository
  ): ReviewerGroup = {
    // Name, description and users are copied into a new group scoped to the repository, and the
    // source group is left unchanged.
    reviewerGroupService.create(
      new ReviewerGroupCreateRequest.Builder(
        reviewerGroup.getName,
        Scopes.repository(repository)
      )
        .description(reviewerGroup.getDescription)
        .users(reviewerGroup.getUsers)
        .build()
    )
  }

}
