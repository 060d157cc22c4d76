/*
 * Prepares incremental Sonar analysis by writing values into the runtime task data. When the
 * current Git branch matches the task's branch pattern, it finds that branch's pull request and
 * stores the comma-joined paths of its changed files. If no pull request is found, the task's
 * no-pull-request setting chooses between an empty file list, a no-pull-request marker or an
 * exception. With no current branch the call throws, while an unset, empty or non-matching pattern
 * only logs and leaves the data unchanged.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

import java.util

import ch.callavan.bamboo.sonar4bamboo.bitbucket.{BitbucketHelper, PullRequest, PullRequestService}
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.tasks.BambooUserSettingsHelper.getBambooUserName
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.IncrementalModeGitBranchPatternField
import ch.callavan.bamboo.sonar4bamboo.{Utils, Logging}
import com.atlassian.bamboo.task.TaskDefinition
import com.atlassian.bamboo.v2.build.CommonContext
import com.atlassian.bamboo.variable.CustomVariableContext

class IncrementalAnalysis(
    customVariableContext: CustomVariableContext,
    bitbucketHelper: BitbucketHelper,
    pullRequestService: PullRequestService
) extends Logging {

  def applyIncrementalMode(
      runtimeTaskData: util.HashMap[String, String],
      context: CommonContext,
      taskDefinition: TaskDefinition,
      sonarServerConfig: Option[SonarServerEntity],
      repoConfig: Map[String, String]
  ): Unit = {
    Utils.getCurrentGitBranch(customVariableContext) match {
      case Some(stashBranch) =>
        val taskConfig = taskDefinition.getConfiguration
        Option(taskConfig.get(IncrementalModeGitBranchPatternField)) match {
          // String.matches needs the whole branch name to match, so the pattern feature/.* accepts
          // feature/x but not origin/feature/x.
          case Some(branchPattern) if branchPattern.nonEmpty && stashBranch.matches(branchPattern) =>
            setDiffRuntimeVariables(
              context,
              taskDefinition,
              runtimeTaskData,
              sonarServerConfig,
              stashBranch,
              repoConfig
            )

          case _ =>
            info("Will not use incremental mode because branch pattern is not configured")
        }

      // Without a branch, incremental mode cannot work, so the caller gets an exception.
      case None =>
        throw new IllegalStateException(
          "Incremental mode not possible without a repository added to the plan."
        )
    }
  }

  private def setDiffRuntimeVariables(
      context: CommonContext,
      taskDefinition: TaskDefinition,
      runtimeTaskData: util.HashMap[String, String],
      sonarServerConfig: Option[SonarServerEntity],
      stashBranch: String,
      repoConfig: Map[String, String]
  ): Unit = {
    val pullRequest: Option[PullRequest] =
      pullRequestService.getPullRequest(
        context,
        taskDefinition,
        stashBranch,
        sonarServerConfig,
        repoConfig
      )

    pullRequest match {
      case Some(pr) =>
        debug(s"Found pull request '${pr.id}' to apply incremental mode")
        // Changed files are fetched in the context of this Bamboo user, so a missing user aborts
        // with an exception before any Bitbucket call is made.
        val bambooUserName = getBambooUserName(taskDefinition, sonarServerConfig).getOrElse {
          throw new IllegalStateException(
            "Expect Bamboo user to be configured in the task settings"
          )
        }
        // The lambda takes the two values supplied by callInBambooUserContext and calls
        // findChangedFiles on the first, passing the second and the pull request.
        val changedFiles = bitbucketHelper.callInBambooUserContext(
          context,
          repoConfig,
          bambooUserName,
          _.findChangedFiles(_, pr)
        )
        // Joined without spaces: a/X.java and b/Y.java give "a/X.java,b/Y.java", and an empty
        // result gives "".
        runtimeTaskData.put(SonarConstants.SonarDiffFiles, changedFiles.map(_.path).mkString(","))

      case None =>
        warn(s"Could not determine pull request information for $stashBranch")
        // the task setting decides whether to fall back to a full analysis or to skip the task
        taskDefinition.getConfiguration.get(
          SonarTaskConfigConstants.IncrementalNoPullRequestField
        ) match {
          case SonarTaskConfigConstants.IncrementalModeRunFullAnalysisField =>
            // Stores the same empty value that a pull request without changed files would produce.
            runtimeTaskData.put(SonarConstants.SonarDiffFiles, "")

          case SonarTaskConfigConstants.IncrementalModeSkipTaskField =>
            // This branch sets only the marker and leaves SonarDiffFiles unset.
            runtimeTaskData.put(SonarConstants.SonarNoPullRequest, "NO_PULL_REQUEST")

          // An unset or unrecognised setting ends the task with an exception.
          case _ =>
            throw new IllegalStateException(
              "No pull requests found to apply incremental mode. Have you enabled the option WHEN PULL REQUEST IS CREATED in the branches options of your plan?"
            )
        }
    }
  }
}
