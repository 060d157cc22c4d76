/*
 * Configures the Gradle Sonar task in Bamboo's UI by handing a new GradleCapabilityHelper and the
 * injected services to the shared Sonar task configurator. Its only behaviour of its own is the
 * extra-requirements hook. That hook delegates to SonarTaskConfigurator.requireJdkWhenConfigured,
 * passing the requirement set, the task definition and the configurator helper.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.gradle

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import ch.callavan.bamboo.sonar4bamboo.tasks.{
  SonarTaskConfigurator,
}
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.task.{TaskConfiguratorHelper, TaskDefinition}
import com.atlassian.bamboo.v2.build.agent.capability.Requirement
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider

import scala.collection.mutable

class GradleTaskConfigurator(
    textProvider: TextProvider,
    uiConfigSupport: UIConfigSupport,
    taskConfiguratorHelper: TaskConfiguratorHelper,
    sonarServerConfigDao: SonarServerConfigDao,
    applicationLinkService: ApplicationLinkService,
    impersonationService: ImpersonationService,
    applicationProperties: ApplicationProperties,
    variableDefinitionManager: VariableDefinitionManager)
    extends SonarTaskConfigurator(
      new GradleCapabilityHelper(),
      textProvider,
      uiConfigSupport,
      taskConfiguratorHelper,
      sonarServerConfigDao,
      applicationLinkService,
      impersonationService,
      applicationProperties,
      variableDefinitionManager
    ) {
  /**
   * The set is mutable and belongs to the caller. Because the hook returns Unit, any requirement
   * has to be added to the set in place rather than returned.
   */
  override protected def addAdditionalRequirements(
    requirements: mutable.Set[Requirement],
    taskDefinition: TaskDefinition
  ): Unit =
    SonarTaskConfigurator.requireJdkWhenConfigured(requirements, taskDefinition, taskConfiguratorHelper)
}
