/*
 * Builds and checks the settings form of a SonarQube task and derives the agent requirements of a
 * saved task. validate first resolves the server: none when it comes from the build context,
 * otherwise by the stored id. It then asks for a plan token when that server does not allow its
 * shared token, and in incremental mode it checks the branch pattern and the Bitbucket link of a
 * Bamboo user. generateTaskConfigMap and populateContextForEdit move the keys listed in TaskFields
 * between the form and the stored configuration, and both populate methods add the same choice
 * lists. calculateRequirements asks for the executable's capability, and subclasses can add more
 * requirements through addAdditionalRequirements.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.bitbucket.BitbucketClient
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDao
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants.{FromBuildContext, FromGlobalServerConfig}
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import com.atlassian.applinks.api.{ApplicationLinkService, CredentialsRequiredException}
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.task.{AbstractTaskConfigurator, TaskConfiguratorHelper, TaskDefinition, TaskRequirementSupport}
import com.atlassian.bamboo.utils.error.ErrorCollection
import com.atlassian.bamboo.v2.build.agent.capability.{Requirement, RequirementImpl}
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider

import java.util
import java.util.regex.{Pattern, PatternSyntaxException}
import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * Helpers that take no instance state; calculateRequirements below uses executableCapabilityKey to
 * build its one requirement.
 */
object SonarTaskConfigurator {

  /** The capability of the task's executable: the one of its label, else the helper's own. */
  def executableCapabilityKey(helper: SonarCapabilityHelper, config: util.Map[String, String]): String =
    // The label is only trimmed for the emptiness test. For example, label "Maven 3" gives the
    // default key followed by ".Maven 3", while a missing, empty or all-space label falls back to
    // helper.getCapabilityKey.
    Option(config.get(ExecutableLabelField)).filter(_.trim.nonEmpty)
      .map(label => s"${helper.getDefaultCapabilityKey}.$label")
      .getOrElse(helper.getCapabilityKey)

  /**
   * The mutable set is passed as a Java view, so anything the helper adds lands in the caller's
   * set; the JDK is read from the task configuration under BuildJdkField.
   */
  def requireJdkWhenConfigured(
    requirements: mutable.Set[Requirement],
    taskDefinition: TaskDefinition,
    taskConfiguratorHelper: TaskConfiguratorHelper
  ): Unit = taskConfiguratorHelper.addJdkRequirement(requirements.asJava, taskDefinition, BuildJdkField)
}

/**
 * The form of a SonarQube task: its fields, their checks and the agent capabilities it requires.
 */
class SonarTaskConfigurator(
  capabilityHelper: SonarCapabilityHelper,
  textProvider: TextProvider,
  uiConfigSupport: UIConfigSupport,
  taskConfiguratorHelper: TaskConfiguratorHelper,
  sonarServerConfigDao: SonarServerConfigDao,
  applicationLinkService: ApplicationLinkService,
  impersonationService: ImpersonationService,
  applicationProperties: ApplicationProperties,
  variableDefinitionManager: VariableDefinitionManager
) extends AbstractTaskConfigurator with TaskRequirementSupport with Logging {

  /**
   * True for null, "" and all-space values, so an absent parameter counts the same as an empty
   * one.
   */
  private def blank(value: String) = Option(value).forall(_.trim.isEmpty)

  override def validate(params: ActionParametersMap, errors: ErrorCollection): Unit = {
    // Runs the base checks first so their errors stay in the same collection.
    super.validate(params, errors)
    // When the selection is FromBuildContext, no stored server is looked up and no id is checked.
    // Any other selection, including none, goes the stored-id way, and a non-numeric id such as
    // "abc" fails toIntOption and gets the same missing-server error as no id.
    val server = if (Option(params.getString(SonarServerSelectionField)).contains(FromBuildContext)) None
    else Option(params.getString(ChosenSonarConfigIdField)).filter(_.trim.nonEmpty).flatMap(_.toIntOption) match {
      case Some(id) =>
        val found = sonarServerConfigDao.findById(id)
        // An id that parses but has no row also yields None, so every server-dependent check below
        // is skipped for it.
        if (found.isEmpty) errors.addError(ChosenSonarConfigIdField, textProvider.getText("sonar4bamboo.taskconfig.server.missing.error"))
        found
      case None =>
        errors.addError(ChosenSonarConfigIdField, textProvider.getText("sonar4bamboo.taskconfig.server.missing.error"))
        None
    }
    server.foreach { s =>
      // A null flag counts as allowing the shared token, because forall on None is true. Only an
      // explicit false makes a blank plan token an error.
      if (!Option(s.getAllowSharedServiceToken).forall(_.booleanValue) && blank(params.getString(SonarPlanTokenField)))
        errors.addError(SonarPlanTokenField, textProvider.getText("sonar4bamboo.taskconfig.plantoken.required.error"))
    }
    if (params.getBoolean(IncrementalModeField)) {
      val pattern = params.getString(IncrementalModeGitBranchPatternField)
      // The blank test short-circuits before compiling, so a null pattern never reaches
      // Pattern.compile. A pattern such as "[" fails isRegex.
      if (blank(pattern) || !isRegex(pattern))
        errors.addError(IncrementalModeGitBranchPatternField, textProvider.getText("sonar4bamboo.taskconfig.incremental.pattern.error"))
      // The task's own user wins when non-blank; otherwise the server's user is used. With
      // FromBuildContext the server is None, so only the task field can supply a user.
      Option(params.getString(BambooUserNameField)).filter(_.trim.nonEmpty)
        .orElse(server.flatMap(s => Option(s.getBambooUserName)).filter(_.trim.nonEmpty)) match {
        // The connection check runs even when the pattern already has an error, so both fields can
        // report at once.
        case Some(user) => checkBitbucketConnection(user, errors)
        case None => errors.addError(BambooUserNameField, textProvider.getText("sonar4bamboo.taskconfig.incremental.user.error"))
      }
    }
  }

  private def isRegex(pattern: String) =
    // Only a syntax error means "not a regex"; any other exception from compile propagates out of
    // validate.
    try { Pattern.compile(pattern); true } catch { case _: PatternSyntaxException => false }

  /** The Bamboo user must have authorised the application link to Bitbucket. */
  private def checkBitbucketConnection(user: String, errors: ErrorCollection): Unit =
    // runAsUser returns a callable that the trailing call() runs at once, as that user. Failures
    // become errors on BambooUserNameField instead of escaping validate.
    impersonationService.runAsUser[Unit](user, () => {
      try new BitbucketClient(applicationLinkService).checkBitbucketConnection()
      catch {
        // Matched before the general case so a missing authorisation yields the message that
        // carries the link's authorisation URI rather than the raw exception text.
        case e: CredentialsRequiredException =>
          errors.addError(BambooUserNameField,
            textProvider.getText("sonar4bamboo.admin.applink.error", Array(e.getAuthorisationURI.toString)))
        case e: Exception => errors.addError(BambooUserNameField, e.getMessage)
      }
    }).call()

  override def generateTaskConfigMap(params: ActionParametersMap, previousTaskDefinition: TaskDefinition): util.Map[String, String] = {
    val config = super.generateTaskConfigMap(params, previousTaskDefinition)
    // Copies the TaskFields values from the request into the map the base class built, which
    // becomes the saved task configuration.
    taskConfiguratorHelper.populateTaskConfigMapWithActionParameters(config, params, TaskFields.asJava)
    config
  }

  override def populateContextForCreate(context: util.Map[String, Object]): Unit = {
    super.populateContextForCreate(context)
    // A new task defaults to the server from the global configuration and, for builds without a
    // pull request, to a full analysis.
    context.put(SonarServerSelectionField, FromGlobalServerConfig)
    context.put(IncrementalNoPullRequestField, IncrementalModeRunFullAnalysisField)
    populateChoices(context)
  }

  override def populateContextForEdit(context: util.Map[String, Object], taskDefinition: TaskDefinition): Unit = {
    super.populateContextForEdit(context, taskDefinition)
    // Refills the form from the stored configuration, using the same TaskFields keys that
    // generateTaskConfigMap wrote.
    taskConfiguratorHelper.populateContextWithConfiguration(context, taskDefinition, TaskFields.asJava)
    populateChoices(context)
  }

  /** The choices the form offers: servers, executables, JDKs and global variables. */
  private def populateChoices(context: util.Map[String, Object]): Unit = {
    // Keys are server ids as strings, the form value stored under ChosenSonarConfigIdField, and
    // the values are the display names.
    context.put("sonarServers", sonarServerConfigDao.findAll().map(s => s.getID.toString -> s.getServerName).toMap.asJava)
    // Labels are looked up under the default capability key, the same prefix
    // executableCapabilityKey joins a label onto.
    context.put("executableLabels", uiConfigSupport.getExecutableLabels(capabilityHelper.getDefaultCapabilityKey))
    context.put("jdkLabels", uiConfigSupport.getJdkLabels)
    context.put("bambooVariables", variableDefinitionManager.getGlobalVariables.asScala.map(_.getKey).asJava)
  }

  override def calculateRequirements(taskDefinition: TaskDefinition): util.Set[Requirement] = {
    val requirements = mutable.Set[Requirement](
      new RequirementImpl(SonarTaskConfigurator.executableCapabilityKey(capabilityHelper, taskDefinition.getConfiguration), true, ".*"))
    addAdditionalRequirements(requirements, taskDefinition)
    requirements.asJava
  }

  /**
   * Does nothing here; subclasses override it to add requirements to the set before it is
   * returned.
   */
  protected def addAdditionalRequirements(requirements: mutable.Set[Requirement], taskDefinition: TaskDefinition): Unit = ()
}
