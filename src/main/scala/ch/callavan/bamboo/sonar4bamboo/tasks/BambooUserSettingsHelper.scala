package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.BambooUserNameField
import com.atlassian.bamboo.task.TaskDefinition

object BambooUserSettingsHelper {

  /**
   * The Bamboo user that talks to Bitbucket: the task's own setting, else the server's.
   */
  def getBambooUserName(taskDefinition: TaskDefinition, sonarServerConfig: Option[SonarServerEntity]): Option[String] =
    Option(taskDefinition.getConfiguration.get(BambooUserNameField)).filter(_.trim.nonEmpty)
      .orElse(sonarServerConfig.flatMap(s => Option(s.getBambooUserName)).filter(_.trim.nonEmpty))
}
