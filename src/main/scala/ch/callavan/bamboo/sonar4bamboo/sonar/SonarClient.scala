package ch.callavan.bamboo.sonar4bamboo.sonar

import java.util.regex.Pattern

import ch.callavan.bamboo.sonar4bamboo.SonarQubeEdition
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants
import com.atlassian.bamboo.security.EncryptionService
import org.apache.maven.artifact.versioning.ArtifactVersion
import com.atlassian.bamboo.security.EncryptionException
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition
import com.atlassian.bamboo.variable.{CustomVariableContext, VariableDefinitionManager}
import org.json.JSONObject

import scala.concurrent.duration.{FiniteDuration, _}
import scala.jdk.CollectionConverters._

case class ResponseError(statusCode: Int, reason: String)

case class Credentials(login: String, password: Option[String])

object Credentials {
  /**
   * Matches both the -Dsonar.login= and the /d:sonar.login= forms. The value runs to the first
   * whitespace, so a value containing spaces is cut there.
   */
  private val LoginPattern = Pattern.compile(".*?(?:-D|\\/d:)sonar\\.login=([^\\s]+).*")
  private val PwPattern = Pattern.compile(".*?(?:-D|\\/d:)sonar\\.password=([^\\s]+).*")

  /**
   * Just an alias method, so you can call
   * {{{
   * Credentials.by(runtimeTaskDefinition, context)
   * }}}
   */
  def by(
      runtimeTaskDefinition: RuntimeTaskDefinition,
      customVariableContext: CustomVariableContext
  ): Credentials = {
    by(
      runtimeTaskDefinition.getConfiguration.asScala.toMap,
      runtimeTaskDefinition.getRuntimeContext.asScala.toMap,
      customVariableContext
    )
  }

  /**
   * Just an alias method, so you can call
   * {{{
   * Credentials.by(taskContext, customVariableContext)
   * }}}
   */
  def by(taskContext: TaskContext, customVariableContext: CustomVariableContext): Credentials = {
    by(
      taskContext.getConfigurationMap.asScala.toMap,
      taskContext.getRuntimeTaskContext.asScala.toMap,
      customVariableContext
    )
  }

  def by(
    configuration: Map[String, String],
    runtimeContext: Map[String, String],
    customVariableContext: CustomVariableContext
  ): Credentials = {
    // Credentials given in the additional properties take precedence over those in the runtime
    // context.
    configuration.get(SonarTaskConfigConstants.AdditionalPropertiesField) match {
      case Some(additionalProps) =>
        val loginMatch = LoginPattern.matcher(additionalProps)
        val pwMatch = PwPattern.matcher(additionalProps)
        // The pattern has exactly one group, so the groupCount check always holds. A password is
        // read here only when a login matched. If the login matched but no password did, the
        // password is None, with no fallback to the runtime context.
        if (loginMatch.find() && loginMatch.groupCount() == 1) {
          Credentials(
            login = loginMatch.group(1),
            password = if (pwMatch.find() && pwMatch.groupCount() == 1) Option(pwMatch.group(1)) else None
          )
        } else {
          useCredentialsFromSonarConfig(runtimeContext, customVariableContext)
        }

      case None => useCredentialsFromSonarConfig(runtimeContext, customVariableContext)
    }
  }

  /**
   * Returns the credentials by a given SonarQube server configuration.
   */
  def by(serverConfig: SonarServerEntity)
        (variableDefinitionManager: VariableDefinitionManager,
         encryptionService: EncryptionService): Option[Credentials] = {
    import serverConfig._

    // A non-null username selects simple auth even when it is blank. In that case the login
    // becomes null.
    val isSimpleAuth = getServerUsername != null
    if (isSimpleAuth) {
      val login = Option(getServerUsername).filter(_.trim.nonEmpty)
      // A non-blank password variable name wins. If that global variable is missing or has a null
      // value, the password is None and the stored DB password is not used.
      val pw = Option(getServerPwBambooVar) match {
        case Some(pwVariable) if pwVariable.trim.nonEmpty =>
          getVariableValue(pwVariable)(variableDefinitionManager)
        case _ => // fallback to password stored in DB
          decrypt(Option(getServerPassword))(encryptionService)
      }
      Some(Credentials(
        login = login.orNull,
        password = pw
      ))
    } else if (getServerTokenBambooVar != null) {
      // An unresolvable token variable still yields Some, but with a null login.
      val token = getVariableValue(getServerTokenBambooVar)(variableDefinitionManager).orNull
      Some(Credentials(
        login = token,
        password = None
      ))
    } else if (getServerUsertoken != null) {
      val token = decrypt(Option(getServerUsertoken))(encryptionService).orNull
      Some(Credentials(
        login = token,
        password = None
      ))
    } else {
      // None only when no username, token variable or user token is configured.
      None
    }
  }

  def getVariableValue(key: String)(variableDefinitionManager: VariableDefinitionManager): Option[String] = {
    // Yields None both for an unknown key and for a variable whose value is null.
    Option(variableDefinitionManager.getGlobalVariableByKey(key))
      .flatMap(globalVar => Option(globalVar.getValue))
  }

  // falls back to the given value if it cannot be decrypted
  def decrypt(password: Option[String])(encryptionService: EncryptionService): Option[String] = password.map { pw =>
    // Only EncryptionException is caught, in which case the raw value is returned. This lets
    // values that are stored unencrypted still work. Any other exception propagates.
    try {
      encryptionService.decrypt(pw)
    } catch {
      case _: EncryptionException => pw
    }
  }

  private def useCredentialsFromSonarConfig(
    runtimeContext: Map[String, String],
    customVariableContext: CustomVariableContext
  ): Credentials = {
    // A missing or blank login yields a null login. The password is substituted without a
    // blankness check, so an empty value stays Some("").
    val login = runtimeContext.get(SonarConstants.SonarLogin) match {
      case Some(userName) if userName.trim.nonEmpty =>
        Option(customVariableContext.substituteString(userName))
      case _ => None
    }
    Credentials(
      login = login.orNull,
      password = runtimeContext.get(SonarConstants.SonarPassword) map { pw =>
        customVariableContext.substituteString(pw)
      }
    )
  }
}

case class ProjectLink(id: String, name: String)

trait SonarClient {

  /**
   * Method that tries to authenticate the given user at the Sonar instance.
   * @return Right(true) if authentication succeeded, Right(false) if the credentials are invalid, Left if any error
   *         occurred.
   */
  def authenticate(sonarServerUrl: String, credentials: Credentials): Either[ResponseError, Boolean]

  /**
   * Method to get the version of the Sonar instance.
   * @return The version of the Sonar instance, if the request was successful or a ResponseError otherwise
   */
  def getSonarVersion(sonarServerUrl: String): Either[ResponseError, ArtifactVersion]

  /**
   * @param ceTaskUrl the compute engine task url, taken from the analysis report (`report-task.txt`)
   * @param credentials to authenticate at SonarQube
   * @return The parsed JSON response
   */
  def getAnalysisStatus(ceTaskUrl: String, credentials: Credentials): Either[ResponseError, JSONObject]

  def getBranches(projectKey: String, sonarServerUrl: String, credentials: Credentials):
        Either[ResponseError, Seq[SonarBranch]]

  /**
   * Method to get the conditions of a Sonar quality gate, in case one failed.
   *
   * @param analysisId to check the quality gate status for
   * @return A list of failed quality gate conditions or errors, if any occurred
   */
  def getFailingQualityGates(
    analysisId: String,
    sonarServerUrl: String,
    credentials: Credentials
  ): Either[ResponseError, List[String]]

  /**
   * @param projectKey The key of one or more projects
   * @param linkName Name of Bamboo plan
   * @return right, if the project link could be created, left otherwise
   */
  def createProjectLink(projectKey: String, bambooBuildResultUrl: String, linkName: String,
      sonarServerUrl: String, credentials: Credentials): Either[ResponseError, Unit]

  def deleteProjectLink(linkId: String, sonarServerUrl: String, credentials: Credentials): Either[ResponseError, Unit]

  def searchProjectLinks(projectKey: String, sonarServerUrl: String, credentials: Credentials):
        Either[ResponseError, Seq[ProjectLink]]

  /**
   * Gets the edition of a SonarQube instance.
   *
   * @param sonarServerUrl the URL of the SonarQube server
   * @param credentials the credentials to connect to SonarQube
   * @param requestTimeout the timeout for an individual API request.
   * @return The [[SonarQubeEdition]] of the server instance
   */
  def getSonarQubeEdition(sonarServerUrl: String, credentials: Credentials, requestTimeout: FiniteDuration = 2.seconds):
        Either[ResponseError, SonarQubeEdition]

}
