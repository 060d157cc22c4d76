package ch.callavan.bitbucket.dc.repository

import java.lang.reflect.InvocationTargetException

import ch.callavan.atlassian.dc.reflection.AtlassianServiceReflectionUtils.{
  applicationContextFromBundle,
  serviceNotExistingError
}
import ch.callavan.atlassian.dc.reflection.Invoker.invoke
import ch.callavan.bitbucket.dc.Utils
import com.atlassian.bitbucket.pull.reviewer.ReviewerGroup
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.repository.ref.restriction.RefMatcher
import com.atlassian.bitbucket.scope.{Scope, Scopes}
import com.atlassian.bitbucket.scope.ScopeType.REPOSITORY
import com.atlassian.bitbucket.util.Page
import org.springframework.beans.factory.NoSuchBeanDefinitionException

import scala.jdk.CollectionConverters._
import scala.language.implicitConversions

object DefaultReviewersService {

  private[this] var bundleName =
    "com.atlassian.bitbucket.server.bitbucket-default-reviewers"

  /**
   * Set only while defaultReviewersService is first evaluated, so it holds its initial false until
   * then. It becomes true only when the "autoReviewersService" bean is missing and
   * "pullRequestConditionService" is used instead.
   */
  private[this] var withoutReviewerGroupSupport = false

  // everything in here will point to classes in the OSGi bundle com.atlassian.bitbucket.server.bitbucket-default-reviewers
  private[this] lazy val defaultReviewersService: Any = {
    // A failed lookup throws before bundleName is cleared, so the lazy val is evaluated again on
    // the next access.
    val service: Any = applicationContextFromBundle(bundleName)
      .map(ac =>
        try ac.getBean("autoReviewersService")
        catch {
          case _: NoSuchBeanDefinitionException =>
            withoutReviewerGroupSupport = true
            ac.getBean("pullRequestConditionService")
        }
      )
      .getOrElse(
        throw new IllegalStateException(
          serviceNotExistingError("Default Reviewer Service")
        )
      )
    // The lazy val succeeds at most once, so the bundle name is never read again after this point.
    bundleName = null // not needed any more
    service
  }

  def create(
      scope: Scope,
      sourceMatcher: RefMatcher,
      targetMatcher: RefMatcher,
      reviewers: Set[Integer],
      reviewerGroups: Set[Long],
      requiredApprovals: Int
  ): PullRequestCondition = {
    unwrapInvocationTargetException {
      val service = defaultReviewersService // resolved first, as it sets the flag read below
      // The two services expose different createPullRequestCondition signatures. One takes a
      // collection of reviewer ids; the other takes reviewer and group id sets. The arguments must
      // match the chosen one.
      val result = if (withoutReviewerGroupSupport) {
        invoke[AnyRef](
          service,
          "createPullRequestCondition",
          scope,
          sourceMatcher,
          targetMatcher,
          reviewers.toSeq.asJavaCollection, // Java collection of Integer
          requiredApprovals
        )
      } else {
        invoke[AnyRef](
          service,
          "createPullRequestCondition",
          scope,
          sourceMatcher,
          targetMatcher,
          reviewers.asJava, // Java set of Integer
          reviewerGroups.asJava, // Java set of Long
          requiredApprovals
        )
      }

      asCondition(result)
    }
  }

  def createFromExistingCondition(
      r: PullRequestCondition,
      associatedRepo: Repository,
      associatedRepoReviewerGroups: Seq[ReviewerGroup]
  ): PullRequestCondition = {
    // Re-creates the condition in the repository scope. The template's id and scope are dropped,
    // and a new id is assigned by the service.
    create(
      Scopes.repository(associatedRepo),
      r.sourceMatcher,
      r.targetMatcher,
      reviewers = r.reviewers.map(user => user.getId: Integer),
      reviewerGroups = mapToReviewerGroupFromAssociatedRepo(
        r.reviewerGroups,
        associatedRepoReviewerGroups
      ).map(_.getId.toLong),
      r.requiredApprovals
    )
  }

  /**
    * Project reviewer groups are re-usable across repositories, repo level ones not. Need to map.
    * It is sufficient to map by name.
    */
  private[this] def mapToReviewerGroupFromAssociatedRepo(
      templateGroups: Set[ReviewerGroup],
      associatedRepoReviewerGroups: Seq[ReviewerGroup]
  ): Set[ReviewerGroup] = {
    // Repository groups are remapped by name and project groups are kept unchanged. For example,
    // template repo groups A and B plus project group P, with a target repo holding only A, give
    // {target A, P}. B is silently dropped.
    val (repoReviewerGroups, projectReviewerGroups) =
      templateGroups.partition(_.getScope.getType == REPOSITORY)
    val groupMappings = repoReviewerGroups.map(templateGroup =>
      templateGroup -> associatedRepoReviewerGroups.find(
        _.getName == templateGroup.getName
      )
    )
    groupMappings.collect {
      case (_, Some(group)) => group
    } ++ projectReviewerGroups
  }

  def get(repository: Repository): Iterable[PullRequestCondition] = {
    val scope = Scopes.repository(repository)
    val service = defaultReviewersService // resolved first, as it sets the flag asCondition reads

    Utils
      .page(100) { pr =>
        invoke[Page[AnyRef]](
          service,
          "getPullRequestConditions",
          scope,
          pr
        )
      }
      .map(asCondition)
  }

  def delete(condition: PullRequestCondition): Unit = {
    invoke[Unit](
      defaultReviewersService,
      "removePullRequestCondition",
      condition.scope,
      condition.id
    )
  }

  /**
   * A def, so the flag is read on every conversion rather than once.
   */
  private def asCondition: Any => PullRequestCondition =
    if (withoutReviewerGroupSupport) {
      PullRequestCondition.fromConditionWithoutReviewerGroupSupport
    } else {
      PullRequestCondition.fromCondition
    }

  // the methods of the Default Reviewers Service can throw errors which get wrapped in InvocationTargetExceptions by reflection
  // we simply extract the inner exception, so that the original error is relayed to the user
  private def unwrapInvocationTargetException[R](block: => R): R = {
    try {
      block
    } catch {
      // Only create uses this. Errors from get and delete stay wrapped.
      case ite: InvocationTargetException => throw ite.getCause
    }
  }
}
