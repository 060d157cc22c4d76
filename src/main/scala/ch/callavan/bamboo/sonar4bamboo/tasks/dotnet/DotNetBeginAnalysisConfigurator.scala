/*
 * Validates the settings form of the .NET begin-analysis task. It extends the shared Sonar task
 * configurator and passes it a new DotNetCapabilityHelper, so the base works with the dotnet
 * capability. After the base validation runs, it adds two required-field checks. Each error is
 * added to the supplied ErrorCollection under its field name.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.dotnet

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.task.TaskConfiguratorHelper
import com.atlassian.bamboo.utils.error.ErrorCollection
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider

class DotNetBeginAnalysisConfigurator(
                                       textProvider: TextProvider,
                                       uiConfigSupport: UIConfigSupport,
                                       taskConfiguratorHelper: TaskConfiguratorHelper,
                                       sonarServerConfigDao: SonarServerConfigDao,
                                       applicationLinkService: ApplicationLinkService,
                                       impersonationService: ImpersonationService,
                                       applicationProperties: ApplicationProperties,
                                       variableDefinitionManager: VariableDefinitionManager
                                     ) extends SonarTaskConfigurator(
  new DotNetCapabilityHelper,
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
   * The inherited checks run first, so their errors stay and the dotnet checks add to them.
   */
  override def validate(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    super.validate(params, errors)

    val sonarProjectKey = params.getString(SonarProjectKeyField)
    // A null key and a whitespace-only key are treated alike. Option turns null into "", and trim
    // turns "  " into "", so both report the missing-key error.
    if (Option(sonarProjectKey).getOrElse("").trim.isEmpty) {
      val errorMsg = textProvider.getText("sonar4bamboo.taskconfig.msbuild.projectkey.missing.error")
      errors.addError(SonarProjectKeyField, errorMsg)
    }

    // The same null-or-blank test is applied to the dll path, which both the begin and end tasks
    // pass as their first command argument.
    if (Option(params.getString(MsBuilDllField)).getOrElse("").trim.isEmpty) {
      val errorMsg = textProvider.getText("sonar4bamboo.taskconfig.dotnet.msbuilddll.missing.error")
      errors.addError(MsBuilDllField, errorMsg)
    }
  }
}
