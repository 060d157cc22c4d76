/*
 * Configures the MSBuild variant of the Sonar Bamboo task by handing its collaborators, plus a new
 * MsBuildCapabilityHelper, to SonarTaskConfigurator, and adds one rule to validation. Validation
 * only adds messages to the supplied ErrorCollection and never throws.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants
import SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.task.TaskConfiguratorHelper
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.utils.error.ErrorCollection

/**
 * Every constructor argument passes through to the base class unchanged; the
 * MsBuildCapabilityHelper created here is the only MSBuild-specific collaborator.
 */
class MsBuildConfigurator(textProvider: TextProvider,
    uiConfigSupport: UIConfigSupport,
    taskConfiguratorHelper: TaskConfiguratorHelper,
    sonarServerConfigDao: SonarServerConfigDao,
    applicationLinkService: ApplicationLinkService,
    impersonationService: ImpersonationService,
    applicationProperties: ApplicationProperties,
    variableDefinitionManager: VariableDefinitionManager)
  extends SonarTaskConfigurator(new MsBuildCapabilityHelper, textProvider, uiConfigSupport, taskConfiguratorHelper,
    sonarServerConfigDao, applicationLinkService, impersonationService, applicationProperties, variableDefinitionManager) with Logging {

  /**
   * For example, a key of " " adds one error under SonarProjectKeyField, on top of whatever the
   * base validation reported.
   */
  override def validate(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    // Base-class checks run first, so their errors and this one are collected together.
    super.validate(params, errors)
    val sonarProjectKey: String = params.getString(SonarProjectKeyField)
    // A missing (null) key and a blank one such as "  " are both rejected.
    if (Option(sonarProjectKey).getOrElse("").trim.isEmpty) {
      // The message is looked up by key through textProvider rather than written inline.
      val errorMsg: String = textProvider.getText(s"sonar4bamboo.taskconfig.msbuild.projectkey.missing.error")
      // Keying the error by SonarProjectKeyField ties the message to that form field.
      errors.addError(SonarProjectKeyField, errorMsg);
    }
  }

}
