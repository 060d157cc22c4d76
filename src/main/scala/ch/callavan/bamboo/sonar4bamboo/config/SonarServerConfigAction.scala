/*
 * Backs the Bamboo global-admin pages for listing, adding, editing and deleting SonarQube server
 * configurations. Struts binds request parameters into the mutable bean fields, and every
 * validation and persistence step reads those same fields. doAdd, doEdit and doDelete fill the
 * fields to show a form. doCreate and doUpdate first detect the edition, then validate the server
 * and authentication. Only if no field or action error was recorded do they persist through the
 * DAO and emit telemetry. Each handler ends with the plugin-license check, whose error result
 * overrides its own.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import java.net.URI
import java.util

import ch.callavan.atlassian.dc.{EvalAbuseDetected, InvalidLicenseInfo, LicenseChecker}
import ch.callavan.bamboo.sonar4bamboo.Utils.LicenseTexts
import ch.callavan.bamboo.sonar4bamboo.bitbucket.BitbucketClient
import ch.callavan.bamboo.sonar4bamboo.sonar.{Credentials, SonarClient}
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarVersions
import ch.callavan.bamboo.sonar4bamboo.telemetry.events.TelemetryEvents
import ch.callavan.bamboo.sonar4bamboo.{Logging, SonarQubeEdition}
import com.atlassian.applinks.api.{ApplicationLinkService, CredentialsRequiredException}
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.configuration.GlobalAdminAction
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.util.PasswordMaskingUtils
import com.atlassian.bamboo.variable.{VariableDefinition, VariableDefinitionImpl, VariableDefinitionManager}
import org.apache.maven.artifact.versioning.ArtifactVersion

import scala.annotation.meta.{beanGetter, beanSetter}
import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * dbKey is the value held in the authMode form field and compared by the helpers below;
 * displayName is the label shown for it.
 */
enum AuthMode(val dbKey: String, val displayName: String) {
  case TokenAuth extends AuthMode("useTokenAuth", "Token")
  case SimpleAuth extends AuthMode("useSimpleAuth", "[DEPRECATED] User/Password")
}

object AuthMode {
  /**
   * dbKey sits on the left of the comparison, so a null value simply yields false.
   */
  def isTokenAuth(value: String): Boolean = TokenAuth.dbKey == value
  def isSimpleAuth(value: String): Boolean = SimpleAuth.dbKey == value
  /**
   * A stored username that is non-blank after trimming marks the server as user/password;
   * otherwise token mode is assumed. For example, a username of "  " trims to empty and gives
   * "useTokenAuth".
   */
  def optionFor(config: SonarServerEntity): String = if (Option(config.getServerUsername).getOrElse("").trim.nonEmpty) {
    SimpleAuth.dbKey
  } else {
    TokenAuth.dbKey
  }
}

enum SharedServiceTokenOptions(val dbKey: String, val displayName: String) {
  case ALLOW_SHARED_AUTH extends SharedServiceTokenOptions(
    dbKey = "allowSharedAuth",
    displayName = "Allow plans to use shared SonarQube Account to access this SonarQube server. Plans can still override to use their own token."
  )

  case ENFORCE_PLAN_TOKEN extends SharedServiceTokenOptions(
    dbKey = "enforcePlanToken",
    displayName = "Require each plan to configure a SonarQube token to access this SonarQube server."
  )
}

object SharedServiceTokenOptions {
  /**
   * Maps the entity's boolean flag onto one of the two options: true gives ALLOW_SHARED_AUTH and
   * false gives ENFORCE_PLAN_TOKEN.
   */
  def optionFor(config: SonarServerEntity): SharedServiceTokenOptions = {
    if (config.getAllowSharedServiceToken) ALLOW_SHARED_AUTH else ENFORCE_PLAN_TOKEN
  }

  /**
   * Any value other than ALLOW_SHARED_AUTH's key, null included, counts as enforcing plan tokens.
   * That in turn skips server-level authentication checks.
   */
  def isSharedTokenConfigAllowed(option: String): Boolean = ALLOW_SHARED_AUTH.dbKey == option
}

/**
 * Result names returned by the do* handlers, matching the standard Struts result strings.
 */
object Action {
  val SUCCESS = "success"
  val NONE = "none"
  val ERROR = "error"
  val INPUT = "input"
  val LOGIN = "login"
}

class SonarServerConfigAction(sonarServerConfigDao: SonarServerConfigDao,
                              sonarClient: SonarClient,
                              applicationLinkService: ApplicationLinkService,
                              impersonationService: ImpersonationService,
                              licenseChecker: LicenseChecker,
                              variableDefinitionManager: VariableDefinitionManager,
                              encryptionService: EncryptionService,
                              telemetry: TelemetryEvents) extends GlobalAdminAction
  with Logging {

  private type StrutsParameter = org.apache.struts2.interceptor.parameter.StrutsParameter @beanGetter @beanSetter

  /**
   * Suffix of an i18n key; doDefault turns it into a confirmation message.
   */
  @StrutsParameter @BeanProperty var action: String = _
  @StrutsParameter @BeanProperty var editMode: String = _ // "create" or "update" mode?

  /**
   * Boxed so that it can be null when creating; serverNameExists treats null as -1.
   */
  @StrutsParameter @BeanProperty var serverConfigId: Integer = _
  @StrutsParameter @BeanProperty var serverName: String = _
  @StrutsParameter @BeanProperty var bambooUserName: String = _
  /**
   * Unbound primitive flags stay false, so an unchecked box arrives as false.
   */
  @StrutsParameter @BeanProperty var enableQgBuildBreaker: Boolean = _
  @StrutsParameter @BeanProperty var allowOverrideQgBuildBreaker: Boolean = _
  @StrutsParameter @BeanProperty var addSonarProjectLink: Boolean = _
  @StrutsParameter @BeanProperty var serverHostUrl: String = _
  @StrutsParameter @BeanProperty var displayServerUrl: String = _
  @StrutsParameter @BeanProperty var serverDescription: String = _
  /**
   * Holds an AuthMode dbKey; collectFormSettings and getServerCredentials choose the credential
   * fields from it.
   */
  @StrutsParameter @BeanProperty var authMode: String = _
  @StrutsParameter @BeanProperty var serverUsername: String = _
  @StrutsParameter @BeanProperty var serverPassword: String = _
  /**
   * Key of a global Bamboo variable holding the password. validateAuthentication rejects it
   * together with a literal serverPassword.
   */
  @StrutsParameter @BeanProperty var serverPwBambooVar: String = _
  @StrutsParameter @BeanProperty var serverUsertoken: String = _
  @StrutsParameter @BeanProperty var serverTokenBambooVar: String = _
  @StrutsParameter @BeanProperty var organizationKey: String = _
  /**
   * Holds a SonarQubeEdition dbKey; detectSonarEdition resolves it with SonarQubeEdition.valueOf.
   */
  @StrutsParameter @BeanProperty var sonarEdition: String = _
  /**
   * The default choices leave out the community branch option;
   * addBranchPluginOptionIfSonarEditionIsCommunityBranch adds it back only for servers already
   * using it.
   */
  @StrutsParameter @BeanProperty var sonarEditionOptions: util.Map[String, String] = SonarQubeEdition.editionDescriptionsWithoutBranchPluginOption.asJava
  @StrutsParameter @BeanProperty var allowSharedServiceToken: String = _
  /**
   * Select options keyed by dbKey and built from every enum value.
   */
  @StrutsParameter @BeanProperty var allowSharedServiceTokenOptions: util.Map[String, String] = SharedServiceTokenOptions.values
    .map(v => (v.dbKey, v.displayName))
    .toMap.asJava
  @StrutsParameter @BeanProperty var authMethods: util.Map[String, String] = AuthMode.values
    .map(v => (v.dbKey, v.displayName))
    .toMap.asJava

  /**
   * Compared against editMode; initFormFieldsWhenCreate applies defaults only in create mode.
   */
  val CreateMode: String = "create"
  val UpdateMode: String = "update"
  /**
   * Keys passed to addFieldError, so they equal the bean property names the form posts.
   */
  val SonarServerNameField = "serverName"
  val SonarHostUrlField = "serverHostUrl"
  val SonarEditionField = "sonarEdition"
  val EnableQgBuildBreakerField = "enableQgBuildBreaker"
  val AllowOverrideQgBuildBreakerField = "allowOverrideQgBuildBreaker"
  val SonarServerDescriptionField = "serverDescription"
  val SonarServerUsernameField = "serverUsername"
  val ServerTokenBambooVarField = "serverTokenBambooVar"
  val AuthModeField = "authMode"
  val SonarServerUsertokenField = "serverUsertoken"
  val SonarServerPasswordField = "serverPassword"
  val ServerPwBambooVarField = "serverPwBambooVar"
  val SonarOrganizationKeyField = "organizationKey"
  val BambooUserNameField = "bambooUserName"
  val AllowSharedServiceTokenField = "allowSharedServiceToken"

  // I18n message keys for error messages
  val EmptyFieldErrorMsg = "sonar4bamboo.admin.server.error.empty"
  val UniqueFieldErrorMsg = "sonar4bamboo.admin.server.error.unique"
  val CannotUseLoginAndTokenMsg = "sonar4bamboo.admin.loginandtoken.error"
  val BranchingOptionsRequired = "sonar4bamboo.admin.branchingoptions.required.error"
  val UseLoginOrTokenMsg = "sonar4bamboo.admin.loginortoken.required.error"
  val InvalidUrlMsg = "sonar4bamboo.admin.invalidurl"

  /**
   * A null action adds nothing. Otherwise "x" becomes the message key
   * "sonar4bamboo.admin.messages.action.x".
   */
  override def doDefault(): String = {
    Option(this.action).foreach(action => addActionMessage(getText("sonar4bamboo.admin.messages.action." + action)))
    Action.SUCCESS
  }

  /**
   * An invalid license yields one entry, an eval-abuse finding yields the reason and the contact
   * link, and any other result gives an empty list.
   */
  def getLicenseIssues: util.List[String] = validatePluginLicense() match {
      case Some(InvalidLicenseInfo(reason)) => List(reason).asJava
      case Some(EvalAbuseDetected(reason, contactLink)) => List(reason, contactLink).asJava
      case _ => List.empty[String].asJava
    }

  private def validatePluginLicense() = licenseChecker.validateLicense(LicenseTexts, true)

  /**
   * Counts stored servers that hold a non-blank token, password or JDBC password, with null
   * treated as blank.
   */
  def getServerConfigsWithPasswords: Int = sonarServerConfigDao.findAll().count { c =>
    Option(c.getServerUsertoken).getOrElse("").trim.nonEmpty ||
      Option(c.getServerPassword).getOrElse("").trim.nonEmpty ||
      Option(c.getJdbcPassword).getOrElse("").trim.nonEmpty
  }

  /**
   * depth = 1 lets Struts reach one level into the returned list.
   */
  @StrutsParameter(depth = 1)
  def getSonarServerConfigs: util.List[SonarServerEntityDTO] = {
    // Each entity's username is decrypted in place before it becomes a DTO.
    sonarServerConfigDao
      .findAll()
      .map(s => {
        s.setServerUsername(Credentials.decrypt(Option(s.getServerUsername))(encryptionService).orNull)
        // A failed edition migration is reported as an action error, but the server is still
        // listed with the entity as loaded.
        migrateConfigsWithNoEdition(s).fold(
          e => {
            addActionError(getText("sonar4bamboo.admin.messages.action.editionMigrationFailed", Array(s.getServerName, e.getMessage)))
            s
          },
          s => s
        )
      })
      .map(SonarServerEntityDTO.apply)
      .asJava
  }

  /**
   * Runs only when the stored edition is blank. It asks the server using the stored credentials,
   * or Credentials(null, None) when none can be built, and saves the answer. A DAO failure's
   * msgKey or a client error's reason is wrapped in a RuntimeException.
   */
  private def migrateConfigsWithNoEdition(serverConfig: SonarServerEntity): Either[RuntimeException, SonarServerEntity] = {
    if (isEmptyOrNull(serverConfig.getSonarEdition)) {
      sonarClient.getSonarQubeEdition(serverConfig.getServerHostUrl, Credentials.by(serverConfig)(variableDefinitionManager, encryptionService).getOrElse(Credentials(null, None))) match {
        case Right(edition) => sonarServerConfigDao.updateSonarEdition(serverConfig.getID, edition)
          .fold(e => Left(new RuntimeException(e.msgKey)), Right.apply)
        case Left(err) => Left(new RuntimeException(err.reason))
      }
    } else Right(serverConfig)
  }

  /**
   * Prepends an entry with empty key and value so the variable select can offer "none", followed
   * by all global variables.
   */
  @StrutsParameter(depth = 2)
  def getBambooVariables: util.List[VariableDefinition] = {
    val noneVar = new VariableDefinitionImpl
    noneVar.setKey("")
    noneVar.setValue("")
    (noneVar +: variableDefinitionManager.getGlobalVariables.asScala).asJava
  }

  /**
   * On an invalid license or eval abuse this adds the reason as an action error and yields ERROR.
   * Because callers use getOrElse, that replaces whatever result they would have returned.
   */
  private def checkPluginLicense(): Option[String] = validatePluginLicense() match {
    case Some(InvalidLicenseInfo(reason)) =>
      addActionError(reason)
      Some(Action.ERROR)
    case Some(EvalAbuseDetected(reason, _)) =>
      addActionError(reason)
      Some(Action.ERROR)
    case _ => None
  }

  /**
   * Edition detection runs before the license check. It uses a submitted sonarEdition if there is
   * one, otherwise it queries serverHostUrl when that is non-blank. Unless the license fails, the
   * result is INPUT.
   */
  def doAdd(): String = {
    this.editMode = CreateMode
    detectSonarEdition().foreach(edition => sonarEdition = edition.dbKey)
    initFormFieldsWhenCreate()
    checkPluginLicense().getOrElse(Action.INPUT)
  }

  /**
   * Loads the entity into the form; an unknown id leads to an action error and ERROR.
   */
  def doEdit(): String = {
    this.editMode = UpdateMode
    sonarServerConfigDao.findById(this.serverConfigId.intValue()) match {
      case Some(server) =>
        initFormFields(server)
        // Keeps the branch option in the select so that a stored community branch edition stays
        // selectable.
        addBranchPluginOptionIfSonarEditionIsCommunityBranch(server.getSonarEdition)
        checkPluginLicense().getOrElse(Action.INPUT)
      case None =>
        addActionError(getText("sonar4bamboo.admin.no.server.found"))
        checkPluginLicense().getOrElse(Action.ERROR)
    }
  }

  /**
   * Only loads the server so a confirmation page can be shown; doRemove performs the deletion.
   */
  def doDelete(): String = {
    sonarServerConfigDao.findById(this.serverConfigId.intValue) match {
      case Some(server) =>
        initFormFields(server)
        checkPluginLicense().getOrElse(Action.INPUT)
      case None =>
        addActionError(getText("sonar4bamboo.admin.no.server.found"))
        checkPluginLicense().getOrElse(Action.ERROR)
    }
  }

  def doRemove(): String = {
    // The DAO returns a failure in Some; None means the row was deleted.
    sonarServerConfigDao.delete(this.serverConfigId.intValue) match {
      case Some(failure) =>
        addActionError(getText(failure.msgKey))
        checkPluginLicense().getOrElse(Action.ERROR)
      case None => checkPluginLicense().getOrElse(Action.SUCCESS)
    }
  }

  def doUpdate(): String = {
    this.editMode = UpdateMode
    // The edition is detected only if the form left it blank; a submitted value is kept.
    if (isEmptyOrNull(sonarEdition)) {
      detectSonarEdition().foreach(edition => sonarEdition = edition.dbKey)
    }
    // Server checks run before authentication checks, and both only record errors. hasAnyErrors
    // then decides the outcome.
    val version = validateSonarServer()
    validateAuthentication()
    if (this.hasAnyErrors) {
      this.debug(s"Validation error: ${this.getFieldErrors.asScala.mkString(",")}")
      // Restores the branch option so the re-rendered form still shows the submitted edition.
      addBranchPluginOptionIfSonarEditionIsCommunityBranch(sonarEdition)
      addActionError(getText("sonar4bamboo.admin.server.task.validation.errors"))
      Action.ERROR
    } else {
      sonarServerConfigDao.update(serverConfigId.intValue(), collectFormSettings) match {
        case Left(failure) =>
          addActionError(getText(failure.msgKey))
          checkPluginLicense().getOrElse(Action.ERROR)
        case Right(updatedConfig) =>
          val amountOfServers = sonarServerConfigDao.count()
          // Here version is always Some, because every None path in validateSonarServer and
          // checkServerConnection records a field error first.
          telemetry.serverConfigured("edit", amountOfServers, version, updatedConfig)
          checkPluginLicense().getOrElse(Action.SUCCESS)
      }
    }
  }

  def doCreate(): String = {
    this.editMode = CreateMode
    // Detection runs before authMode is forced to token below.
    detectSonarEdition().foreach(edition => sonarEdition = edition.dbKey)
    // New servers are always stored in token mode, so collectFormSettings drops any username,
    // password or password variable.
    this.authMode = AuthMode.TokenAuth.dbKey
    val version = validateSonarServer()
    validateAuthentication()
    if (this.hasAnyErrors) {
      this.debug(s"Validation error: ${this.getFieldErrors.asScala.mkString(",")}")
      addActionError(getText("sonar4bamboo.admin.server.task.validation.errors"))
      Action.ERROR
    } else {
      val newSonarServerConfig = sonarServerConfigDao.create(collectFormSettings)
      // Copies the new id back so the result page can refer to the created server.
      this.serverConfigId = newSonarServerConfig.getID
      val amountOfServers = sonarServerConfigDao.count()
      telemetry.serverConfigured("add", amountOfServers, version, newSonarServerConfig)
      checkPluginLicense().getOrElse(Action.SUCCESS)
    }
  }

  /**
   * Builds a new map instead of mutating the bound one. The branch entry is added only when
   * edition equals COMMUNITY_EDITION_BRANCH's dbKey.
   */
  private def addBranchPluginOptionIfSonarEditionIsCommunityBranch(edition: String): Unit = {
    if (SonarQubeEdition.COMMUNITY_EDITION_BRANCH.dbKey == edition) {
      this.sonarEditionOptions = (this.sonarEditionOptions.asScala.toMap +
        (SonarQubeEdition.COMMUNITY_EDITION_BRANCH.dbKey -> SonarQubeEdition.COMMUNITY_EDITION_BRANCH.displayName)
        ).asJava
    }
  }

  /**
   * Keeps only the credential fields of the selected mode and nulls the rest, so switching mode
   * clears the other mode's values. If authMode matches neither key, all five are null.
   */
  private def collectFormSettings = {
    val username = if (AuthMode.isSimpleAuth(authMode)) serverUsername else null
    val password = if (AuthMode.isSimpleAuth(authMode)) serverPassword else null
    val pwBambooVar = if (AuthMode.isSimpleAuth(authMode)) serverPwBambooVar else null
    val usertoken = if (AuthMode.isTokenAuth(authMode)) serverUsertoken else null
    val tokenBambooVar = if (AuthMode.isTokenAuth(authMode)) serverTokenBambooVar else null
    SonarServer(
      serverName = this.serverName,
      serverHostUrl = this.serverHostUrl,
      displayServerUrl = this.displayServerUrl,
      enableQgBuildBreaker = this.enableQgBuildBreaker,
      allowOverrideQgBuildBreaker = this.allowOverrideQgBuildBreaker,
      allowSharedServiceToken = SharedServiceTokenOptions.isSharedTokenConfigAllowed(allowSharedServiceToken),
      addSonarProjectLink = this.addSonarProjectLink,
      serverDescription = this.serverDescription,
      organizationKey = this.organizationKey,
      bambooUserName = this.bambooUserName,
      serverUsername = username,
      serverPassword = password,
      serverPwBambooVar = pwBambooVar,
      serverUsertoken = usertoken,
      serverTokenBambooVar = tokenBambooVar,
      sonarEdition = sonarEdition
    )
  }

  /**
   * The editMode guard restricts these defaults to create; doAdd sets CreateMode before calling.
   */
  private def initFormFieldsWhenCreate(): Unit = {
    if (this.editMode == CreateMode) {
      allowOverrideQgBuildBreaker = true
      allowSharedServiceToken = SharedServiceTokenOptions.ALLOW_SHARED_AUTH.dbKey
    }
  }

  /**
   * Null and whitespace-only strings both count as empty.
   */
  private def isEmptyOrNull(value: String): Boolean = Option(value).getOrElse("").trim.isEmpty

  private def isNonEmpty(value: String) = Option(value).getOrElse("").trim.nonEmpty

  /**
   * A submitted edition wins. Otherwise the server is queried when a host URL is present, and None
   * with no error results when both are blank.
   */
  private def detectSonarEdition(): Option[SonarQubeEdition] = {
    if (!isEmptyOrNull(sonarEdition)) {
      Some(SonarQubeEdition.valueOf(sonarEdition))
    } else if (!isEmptyOrNull(serverHostUrl)) {
      sonarClient.getSonarQubeEdition(serverHostUrl, getServerCredentials) match {
        case Left(error) =>
          // A 401 while plans must bring their own tokens means there are no server credentials to
          // try. The admin is asked to pick the edition instead of seeing a host URL error.
          if (error.statusCode == 401 && !SharedServiceTokenOptions.isSharedTokenConfigAllowed(allowSharedServiceToken)) {
            this.addFieldError(SonarEditionField, getText("sonar4bamboo.admin.server.sonaredition.missing"))
          } else {
            this.addFieldError(SonarHostUrlField, error.reason)
          }
          None
        case Right(edition) => Option(edition)
      }
    } else None
  }

  /**
   * Server-level credentials are not required when plans must supply tokens, so every check below
   * is skipped then.
   */
  private def validateAuthentication(): Unit = {
    if (!SharedServiceTokenOptions.isSharedTokenConfigAllowed(allowSharedServiceToken)) {
      return
    }
    if (AuthMode.isSimpleAuth(authMode) && isEmptyOrNull(serverUsername)) this.addFieldError(SonarServerUsernameField, getText(EmptyFieldErrorMsg))
    // Simple auth needs a password variable or a literal password; the error is added only when
    // both are blank.
    if (AuthMode.isSimpleAuth(authMode) && isEmptyOrNull(serverPwBambooVar)) if (isEmptyOrNull(serverPassword)) this.addFieldError(ServerPwBambooVarField, getText(EmptyFieldErrorMsg))
    // Token auth needs either a token variable or a literal token.
    if (AuthMode.isTokenAuth(authMode) && isEmptyOrNull(serverTokenBambooVar)) if (isEmptyOrNull(serverUsertoken)) this.addFieldError(ServerTokenBambooVarField, getText(EmptyFieldErrorMsg))

    // A literal secret and a variable for the same secret are mutually exclusive.
    if (isNonEmpty(serverUsertoken) && isNonEmpty(serverTokenBambooVar)) {
      this.addFieldError(SonarServerUsertokenField, getText("sonar4bamboo.admin.server.notvariableandtoken"))
    }

    if (isNonEmpty(serverPwBambooVar) && isNonEmpty(serverPassword)) {
      this.addFieldError(SonarServerPasswordField, getText("sonar4bamboo.admin.server.notvariableandpassword"))
    }
    // Rejects variables whose names Bamboo would not mask, per
    // PasswordMaskingUtils.shouldBeMasked.
    if (isNonEmpty(serverPwBambooVar) && !PasswordMaskingUtils.shouldBeMasked(serverPwBambooVar)) this.addFieldError(ServerPwBambooVarField, getText("sonar4bamboo.admin.server.nopwvariable"))
    if (isNonEmpty(serverTokenBambooVar) && !PasswordMaskingUtils.shouldBeMasked(serverTokenBambooVar)) {
      this.addFieldError(ServerTokenBambooVarField, getText("sonar4bamboo.admin.server.nopwvariable"))
    }
  }

  /**
   * The Bitbucket check is independent and may add its own error. The name and URL checks form an
   * else-if chain, so only the first failure is reported; blank name and blank URL give just the
   * name error. The connection is tried only when all of them pass.
   */
  private def validateSonarServer(): Option[ArtifactVersion] = {
    if (isNonEmpty(bambooUserName)) checkBitbucketConnection()

    if (isEmptyOrNull(serverName)) {
      this.addFieldError(SonarServerNameField, getText(EmptyFieldErrorMsg))
    }
    else if (serverNameExists(serverName)) {
      this.addFieldError(SonarServerNameField, getText(UniqueFieldErrorMsg))
    }
    else if (isEmptyOrNull(serverHostUrl)) {
      this.addFieldError(SonarHostUrlField, getText(EmptyFieldErrorMsg))
    }
    else if (!isValidURI(serverHostUrl)) {
      this.addFieldError(SonarHostUrlField, getText(InvalidUrlMsg))
    }
    else {
      return checkServerConnection()
    }
    None
  }

  private def isValidURI(uri: String): Boolean = try {
    URI.create(uri)
    true
  } catch {
    case NonFatal(_) => false
  }

  /**
   * Excludes the server's own id, so an update that keeps its name passes. On create, a null id
   * becomes -1. Names are compared exactly, case included.
   */
  private def serverNameExists(serverName: String) = {
    val existingId = Option(this.serverConfigId).getOrElse(-1)
    sonarServerConfigDao.findAll().exists(e => e.getServerName == serverName && e.getID != existingId)
  }

  /**
   * runAsUser returns a callable, and call() runs the check as the given Bamboo user.
   */
  private def checkBitbucketConnection(): Unit = {
    impersonationService.runAsUser(bambooUserName, () => {
      val client = new BitbucketClient(applicationLinkService)
      try client.checkBitbucketConnection()
      catch {
        // Missing application-link credentials put the authorisation URL into the error so the
        // admin can grant access.
        case e: CredentialsRequiredException =>
          val authUrl = e.getAuthorisationURI.toString
          this.addFieldError(BambooUserNameField, getText("sonar4bamboo.admin.applink.error",  Array(authUrl)))
        case e: Exception => this.addFieldError(BambooUserNameField, e.getMessage)
      }
    }).call()
  }

  /**
   * Checks run in order: reachability, then the minimum version, then authentication only when
   * shared tokens are allowed. Any exception becomes a host URL field error.
   */
  private def checkServerConnection(): Option[ArtifactVersion] = try {
    sonarClient.getSonarVersion(serverHostUrl) match {
      case Left(err)=>
        this.addFieldError(SonarHostUrlField, getText("sonar4bamboo.admin.server.error.connecting", Array(err.reason)))
        None
      case Right(version)=>
        if (version.compareTo(SonarVersions.RequiredMinimumVersion) < 0) {
          this.addFieldError(SonarHostUrlField, getText("sonar4bamboo.admin.server.error.wrongversion", Array(SonarVersions.RequiredMinimumVersion.toString)))
          None
        } else if (SharedServiceTokenOptions.isSharedTokenConfigAllowed(allowSharedServiceToken)) {
          sonarClient.authenticate(serverHostUrl, getServerCredentials) match {
            case Left(err) =>
              this.addFieldError(SonarHostUrlField, getText("sonar4bamboo.admin.server.error.connecting", Array(err.reason)))
              None
            case Right(success) =>
              if (!success) {
                // The error goes to the field most likely at fault: the token variable, then the
                // token, then the username, else the host URL.
                this.addFieldError(
                  if (isNonEmpty(serverTokenBambooVar)) ServerTokenBambooVarField
                  else if (isNonEmpty(serverUsertoken)) SonarServerUsertokenField
                  else if (isNonEmpty(serverUsername)) SonarServerUsernameField
                  else SonarHostUrlField,
                  getText("sonar4bamboo.admin.auth.error"))
                None
              } else {
                Some(version)
              }
          }
        } else {
          Some(version)
        }
    }
  } catch {
    case e: Exception =>
      this.addFieldError(SonarHostUrlField, getText("sonar4bamboo.admin.server.error.connecting", Array(e.getMessage)))
      None
  }

  /**
   * Simple mode pairs the non-blank username with a password taken from the named variable,
   * otherwise from decrypting serverPassword. Any other mode puts the token, taken from the
   * variable first and the literal second, in the login slot with no password.
   */
  private def getServerCredentials: Credentials = {
    if (AuthMode.isSimpleAuth(authMode)) {
      val login = Option(serverUsername).filter(u => u.trim.nonEmpty)
      val pw = Option(serverPwBambooVar) match {
        case Some(pwVariable) if pwVariable.trim.nonEmpty => Credentials.getVariableValue(pwVariable)(variableDefinitionManager)
        case _ => Credentials.decrypt(Option(serverPassword))(encryptionService)
      }
      Credentials(login.orNull, pw)
    } else {
      val token = if (isNonEmpty(serverTokenBambooVar)) {
        Credentials.getVariableValue(serverTokenBambooVar)(variableDefinitionManager)
      } else if (isNonEmpty(serverUsertoken)) {
        Credentials.decrypt(Option(serverUsertoken))(encryptionService)
      } else None
      Credentials(token.orNull, None)
    }
  }

  /**
   * Copies the entity into the form. Null flags default to false for the build breaker and project
   * link and to true for allowing override.
   */
  private def initFormFields(server: SonarServerEntity): Unit = {
    this.serverConfigId = server.getID
    this.serverName = server.getServerName
    this.enableQgBuildBreaker = Option[java.lang.Boolean](server.getEnableQgBuildBreaker).map(_.booleanValue).getOrElse(false)
    this.allowOverrideQgBuildBreaker = Option[java.lang.Boolean](server.getOverrideQgBuildBreaker).map(_.booleanValue).getOrElse(true)
    this.allowSharedServiceToken = SharedServiceTokenOptions.optionFor(server).dbKey
    this.addSonarProjectLink = Option[java.lang.Boolean](server.getAddSonarProjectLink).map(_.booleanValue).getOrElse(false)
    this.bambooUserName = server.getBambooUserName
    this.serverUsername = server.getServerUsername
    this.serverUsertoken = server.getServerUsertoken
    this.serverTokenBambooVar = server.getServerTokenBambooVar
    this.serverPassword = server.getServerPassword
    this.serverPwBambooVar = server.getServerPwBambooVar
    this.serverHostUrl = server.getServerHostUrl
    this.displayServerUrl = server.getDisplayServerHostUrl
    this.serverDescription = server.getServerDescription
    this.authMode = AuthMode.optionFor(server)
    this.organizationKey = server.getOrganizationKey
    // Must stay last, because detection reads the host URL and credential fields set above when no
    // edition is stored.
    this.sonarEdition = if (isNonEmpty(server.getSonarEdition)) server.getSonarEdition else detectSonarEdition().map(_.dbKey).orNull
  }
}
