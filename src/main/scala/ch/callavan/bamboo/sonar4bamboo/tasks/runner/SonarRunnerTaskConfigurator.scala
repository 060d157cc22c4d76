/*
 * Supplies the sonar-runner task's configurator by giving SonarTaskConfigurator its own
 * SonarRunnerCapabilityHelper and passing every other service through unchanged. This class adds
 * no members, so all configuration behaviour comes from the parent.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.runner

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.task.TaskConfiguratorHelper
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider

/**
 * The helper goes first, then each parameter positionally in the parent's order, so any change
 * here must match SonarTaskConfigurator's parameter list. The helper ties the configurator to the
 * same system.builder.sor key that SonarRunnerTask uses.
 */
class SonarRunnerTaskConfigurator(textProvider: TextProvider,
    uiConfigSupport: UIConfigSupport,
    taskConfiguratorHelper: TaskConfiguratorHelper,
    sonarServerConfigDao: SonarServerConfigDao,
    applicationLinkService: ApplicationLinkService,
    impersonationService: ImpersonationService,
    applicationProperties: ApplicationProperties,
    variableDefinitionManager: VariableDefinitionManager)
  extends SonarTaskConfigurator(new SonarRunnerCapabilityHelper, textProvider, uiConfigSupport, taskConfiguratorHelper,
    sonarServerConfigDao, applicationLinkService, impersonationService, applicationProperties, variableDefinitionManager)
