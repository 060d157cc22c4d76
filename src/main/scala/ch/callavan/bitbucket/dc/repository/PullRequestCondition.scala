/*
 * Turns condition objects from the default reviewers bundle, reached only by reflection, into the
 * immutable PullRequestCondition case class. Both factories call the same getters by name through
 * invoke and copy the Java collections into Scala sets, so later code never touches bundle classes
 * directly.
 */
package ch.callavan.bitbucket.dc.repository

import ch.callavan.atlassian.dc.reflection.Invoker.invoke
import com.atlassian.bitbucket.pull.reviewer.ReviewerGroup
import com.atlassian.bitbucket.repository.ref.restriction.RefMatcher
import com.atlassian.bitbucket.scope.Scope
import com.atlassian.bitbucket.user.ApplicationUser

import scala.jdk.CollectionConverters._

object PullRequestCondition {
  /**
   * For service variants without reviewer groups, reviewers are read as a plain Collection and
   * duplicates collapse in toSet.
   */
  def fromConditionWithoutReviewerGroupSupport(
      condition: Any
  ): PullRequestCondition = {
    // Reviewer groups stay empty because this variant offers no group getter.
    PullRequestCondition(
      invoke[Int](condition, "getId"),
      invoke[Scope](condition, "getScope"),
      invoke[RefMatcher](condition, "getSourceMatcher"),
      invoke[RefMatcher](condition, "getTargetMatcher"),
      invoke[java.util.Collection[ApplicationUser]](condition, "getReviewers").asScala.toSet,
      Set.empty[ReviewerGroup],
      invoke[Int](condition, "getRequiredApprovals")
    )
  }

  /**
   * Expects getReviewers and getReviewerGroups to return Java Sets.
   */
  def fromCondition(condition: Any): PullRequestCondition = {
    PullRequestCondition(
      invoke[Int](condition, "getId"),
      invoke[Scope](condition, "getScope"),
      invoke[RefMatcher](condition, "getSourceMatcher"),
      invoke[RefMatcher](condition, "getTargetMatcher"),
      invoke[java.util.Set[ApplicationUser]](condition, "getReviewers").asScala.toSet,
      invoke[java.util.Set[ReviewerGroup]](condition, "getReviewerGroups").asScala.toSet,
      invoke[Int](condition, "getRequiredApprovals")
    )
  }
}

case class PullRequestCondition(id: Int,
                                scope: Scope,
                                sourceMatcher: RefMatcher,
                                targetMatcher: RefMatcher,
                                reviewers: Set[ApplicationUser],
                                reviewerGroups: Set[ReviewerGroup],
                                requiredApprovals: Int)
