/*
 * Configures the sonar-scanner task by passing a scanner capability helper and the injected Bamboo
 * services to SonarTaskConfigurator, which does the shared configuration work. The only behaviour
 * added here is in the agent requirements, where a JDK requirement is decided by
 * SonarTaskConfigurator.requireJdkWhenConfigured from the task definition.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.scanner

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.task.{
  TaskConfiguratorHelper,
  TaskDefinition
}
import com.atlassian.bamboo.v2.build.agent.capability.Requirement
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider

import scala.collection.mutable

/**
 * A new SonarScannerCapabilityHelper goes first in the base-class arguments, so the shared
 * configurator works with the scanner's capability key. The other arguments are passed through in
 * the order the base class takes them.
 */
class SonarScannerTaskConfigurator(
    textProvider: TextProvider,
    uiConfigSupport: UIConfigSupport,
    taskConfiguratorHelper: TaskConfiguratorHelper,
    sonarServerConfigDao: SonarServerConfigDao,
    applicationLinkService: ApplicationLinkService,
    impersonationService: ImpersonationService,
    applicationProperties: ApplicationProperties,
    variableDefinitionManager: VariableDefinitionManager)
  extends SonarTaskConfigurator(
    new SonarScannerCapabilityHelper(),
    textProvider,
    uiConfigSupport,
    taskConfiguratorHelper,
    sonarServerConfigDao,
    applicationLinkService,
    impersonationService,
    applicationProperties,
    variableDefinitionManager) {

  /**
   * Works by changing the given mutable set in place and returns Unit, so any requirement must be
   * added to that set to take effect.
   */
  override protected def addAdditionalRequirements(requirements: mutable.Set[Requirement],
                                              taskDefinition: TaskDefinition): Unit =
    // The configurator's own taskConfiguratorHelper is passed along so the shared helper can read
    // the task definition's settings.
    SonarTaskConfigurator.requireJdkWhenConfigured(requirements, taskDefinition,
      taskConfiguratorHelper)

}
