package ch.callavan.bamboo.sonar4bamboo.tasks.maven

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
 * Configures Maven 2 Sonar tasks
 *
 */
class Maven2TaskConfigurator(textProvider: TextProvider,
    uiConfigSupport: UIConfigSupport,
    taskConfiguratorHelper: TaskConfiguratorHelper,
    sonarServerConfigDao: SonarServerConfigDao,
    applicationLinkService: ApplicationLinkService,
    impersonationService: ImpersonationService,
    applicationProperties: ApplicationProperties,
    variableDefinitionManager: VariableDefinitionManager)
  extends SonarTaskConfigurator(new Maven2CapabilityHelper, textProvider, uiConfigSupport, taskConfiguratorHelper,
    sonarServerConfigDao, applicationLinkService, impersonationService, applicationProperties, variableDefinitionManager)
