/*
 * Configures the .NET end-of-analysis Bamboo task on top of the shared Sonar task configurator,
 * passing a new DotNetCapabilityHelper and all injected services to the parent constructor.
 * Validation runs the parent's checks first, then adds its own error when the MSBuild DLL field is
 * absent or blank. Agent requirements for this task are extended by forwarding the mutable
 * requirement set to a shared JDK helper.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.dotnet

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.task.{TaskConfiguratorHelper, TaskDefinition}
import com.atlassian.bamboo.utils.error.ErrorCollection
import com.atlassian.bamboo.v2.build.agent.capability.Requirement
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider

import scala.collection.mutable

/**
 * Unlike the begin configurator, there is no project key check here; only MsBuilDllField is
 * required.
 */
class DotNetEndAnalysisConfigurator(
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
   * Problems are recorded in the passed-in ErrorCollection rather than thrown, so every failing
   * field is reported in one pass.
   */
  override def validate(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    // Parent checks run first, and their errors stay in the same collection next to the one added
    // below.
    super.validate(params, errors)

    // A null or whitespace-only value is rejected. The end task passes it unchecked as the first
    // command argument.
    if (Option(params.getString(MsBuilDllField)).getOrElse("").trim.isEmpty) {
      // The message is looked up by key through the injected TextProvider, not hard-coded.
      val errorMsg = textProvider.getText("sonar4bamboo.taskconfig.dotnet.msbuilddll.missing.error")
      // The error is keyed by the same field name that was read, so it is tied to that form field.
      errors.addError(MsBuilDllField, errorMsg)
    }
  }

  /**
   * The end step gets an extra requirement through requireJdkWhenConfigured; the begin
   * configurator does not override this method.
   */
  override protected def addAdditionalRequirements(requirements: mutable.Set[Requirement], taskDefinition: TaskDefinition): Unit = {
    // The set is mutated in place by the shared helper, which also gets the task definition and
    // configurator helper; this method returns nothing itself.
    SonarTaskConfigurator.requireJdkWhenConfigured(requirements, taskDefinition, taskConfiguratorHelper)
  }

}
