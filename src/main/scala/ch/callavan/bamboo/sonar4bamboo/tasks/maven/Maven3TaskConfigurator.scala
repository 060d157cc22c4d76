/*
 * Configures the Maven 3 Sonar task for Bamboo's UI: a new Maven3CapabilityHelper and the injected
 * services go to the shared Sonar task configurator, which does the work. The one override adds
 * requirements through SonarTaskConfigurator.requireJdkWhenConfigured. The Gradle configurator
 * makes the same call, so both build tools follow the same JDK requirement rule.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.maven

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
class Maven3TaskConfigurator(
    textProvider: TextProvider,
    uiConfigSupport: UIConfigSupport,
    taskConfiguratorHelper: TaskConfiguratorHelper,
    sonarServerConfigDao: SonarServerConfigDao,
    applicationLinkService: ApplicationLinkService,
    impersonationService: ImpersonationService,
    applicationProperties: ApplicationProperties,
    variableDefinitionManager: VariableDefinitionManager)
    extends SonarTaskConfigurator(
      new Maven3CapabilityHelper,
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
   * Adds to the caller's mutable set in place and returns nothing. Here it is overridden as
   * public, while the Gradle configurator keeps it protected.
   */
  override def addAdditionalRequirements(
    requirements: mutable.Set[Requirement],
    taskDefinition: TaskDefinition
  ): Unit =
    SonarTaskConfigurator.requireJdkWhenConfigured(requirements, taskDefinition, taskConfiguratorHelper)
}
