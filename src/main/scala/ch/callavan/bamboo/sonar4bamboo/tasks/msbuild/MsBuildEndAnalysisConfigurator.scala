/*
 * Adapts the shared Sonar task configurator to the MSBuild end step. The constructor passes each
 * injected Bamboo service through unchanged, plus a fresh MsBuildCapabilityHelper, to
 * SonarTaskConfigurator, which does the common configuration work. Only one behaviour is changed
 * here: the requirements hook, which gets a mutable set of agent requirements and extends it in
 * place.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.task.{TaskConfiguratorHelper, TaskDefinition}
import com.atlassian.bamboo.v2.build.agent.capability.Requirement
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider
import scala.collection.mutable

/**
 * Configurator for the end step. It adds no project key check and only adds a JDK requirement.
 */
class MsBuildEndAnalysisConfigurator(textProvider: TextProvider,
                                     uiConfigSupport: UIConfigSupport,
                                     taskConfiguratorHelper: TaskConfiguratorHelper,
                                     sonarServerConfigDao: SonarServerConfigDao,
                                     applicationLinkService: ApplicationLinkService,
                                     impersonationService: ImpersonationService,
                                     applicationProperties: ApplicationProperties,
                                     variableDefinitionManager: VariableDefinitionManager)
  extends SonarTaskConfigurator(
    new MsBuildCapabilityHelper,
    textProvider,
    uiConfigSupport,
    taskConfiguratorHelper,
    sonarServerConfigDao,
    applicationLinkService,
    impersonationService,
    applicationProperties,
    variableDefinitionManager
  ) with Logging {

  /**
   * A JDK requirement is added only when one is configured in the task definition. The begin
   * configurator adds none.
   */
  override protected def addAdditionalRequirements(requirements: mutable.Set[Requirement], taskDefinition: TaskDefinition): Unit =
    // This delegates to the helper on the SonarTaskConfigurator companion and passes it the task
    // definition and the configurator helper, so it can read the task's saved settings. Because
    // the set is mutable, any requirement is added to it directly and nothing is returned.
    SonarTaskConfigurator.requireJdkWhenConfigured(requirements, taskDefinition, taskConfiguratorHelper)

}
