/*
 * Configures the MSBuild begin-analysis task. It reuses the generic Sonar task configurator,
 * supplying it with an `MsBuildCapabilityHelper`. On top of the inherited validation, it requires
 * a non-blank Sonar project key. Errors from both checks accumulate in the same `ErrorCollection`.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.SonarProjectKeyField
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.task.TaskConfiguratorHelper
import com.atlassian.bamboo.utils.error.ErrorCollection
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider

class MsBuildBeginAnalysisConfigurator(textProvider: TextProvider,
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
   * The base validation runs first. The project key check then adds to the same collection rather
   * than replacing earlier errors, so the user sees every problem at once.
   */
  override def validate(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    super.validate(params, errors)

    val sonarProjectKey: String = params.getString(SonarProjectKeyField)
    // A missing parameter (null) becomes an empty string, and whitespace is trimmed. So null, an
    // empty string and `   ` all fail, while ` KEY ` passes.
    if (Option(sonarProjectKey).getOrElse("").trim.isEmpty) {
      val errorMsg: String = textProvider.getText("sonar4bamboo.taskconfig.msbuild.projectkey.missing.error")
      // The error is attached to the project key field, so it is reported against that input. Its
      // text comes from the provider key.
      errors.addError(SonarProjectKeyField, errorMsg)
    }
  }

}
