package ch.callavan.bamboo.sonar4bamboo.bitbucket

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.tasks.BambooUserSettingsHelper.getBambooUserName
import com.atlassian.bamboo.task.TaskDefinition
import com.atlassian.bamboo.v2.build.CommonContext
import com.atlassian.bamboo.variable.CustomVariableContext

import scala.util.Try

class PullRequestService(customVariableContext: CustomVariableContext, bitbucketHelper: BitbucketHelper) extends Logging {

  private val PullRequestKeyVariable = "${bamboo.repository.pr.key}"

  /**
   * The pull request of the branch: the one a pull request build names, else the open one that
   * Bitbucket has for the branch (asked as the task's Bamboo user, when one is configured).
   */
  def getPullRequest(
    context: CommonContext,
    taskDefinition: TaskDefinition,
    branch: String,
    sonarServerConfig: Option[SonarServerEntity],
    repoConfig: Map[String, String]
  ): Option[PullRequest] =
    Option(customVariableContext.substituteString(PullRequestKeyVariable))
      .flatMap(key => Try(key.toLong).toOption)
      .map(PullRequest.apply)
      .orElse {
        getBambooUserName(taskDefinition, sonarServerConfig).flatMap { user =>
          bitbucketHelper.callInBambooUserContext(context, repoConfig, user, _.findPullRequest(_, branch))
        }
      }
}
