/*
 * Runs before a task and returns the runtime map that the task reads. The map holds the server
 * URLs, edition, credentials, server version, quality gate option and project key, and in
 * incremental mode the changed files. A non-fatal failure is caught and stored as the error entry
 * instead of being thrown, and entries put before it stay in the map. Log lines gather in
 * preparationLog and are stored as one prefixed, newline-joined entry, whether or not preparation
 * failed.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.bitbucket.BitbucketHelper
import ch.callavan.bamboo.sonar4bamboo.config.{SonarServerConfigDao, SonarServerEntity}
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import ch.callavan.bamboo.sonar4bamboo.sonar.{Credentials, IncrementalAnalysis, SonarClient}
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.task.TaskDefinition
import com.atlassian.bamboo.task.runtime.RuntimeTaskDataProvider
import com.atlassian.bamboo.v2.build.CommonContext
import com.atlassian.bamboo.variable.{CustomVariableContext, VariableDefinitionManager}

import java.util
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * The runtime provider: before a task runs, turns its chosen SonarQube server into the runtime
 * values that the task and the quality gate check read, and applies the incremental mode.
 */
class SonarRuntimeTaskDataProvider(
  sonarServerConfigDao: SonarServerConfigDao,
  sonarClient: SonarClient,
  variableDefinitionManager: VariableDefinitionManager,
  encryptionService: EncryptionService,
  incrementalAnalysis: IncrementalAnalysis,
  customVariableContext: CustomVariableContext
) extends RuntimeTaskDataProvider with Logging {

  override def populateRuntimeTaskData(taskDefinition: TaskDefinition, commonContext: CommonContext): util.Map[String, String] = {
    val data = new util.HashMap[String, String]()
    val preparationLog = mutable.ListBuffer[String]()
    try {
      val config = taskDefinition.getConfiguration.asScala
      // There is no server when the selection field says FromBuildContext or no config id is set.
      // Then no server data, credentials or quality gate option are added.
      val server = chosenServer(config)
      server.foreach { s =>
        preparationLog += s"Using SonarQube server '${s.getServerName}' (${s.getServerHostUrl})"
        putServerData(data, s, config)
      }
      // The project key is substituted here and put after the server data.
      config.get(SonarProjectKeyField).filter(_.trim.nonEmpty)
        .foreach(key => data.put(SonarProjectKey, customVariableContext.substituteString(key)))
      // Only the text true, in any letter case, turns incremental mode on; a missing field counts
      // as false.
      if (java.lang.Boolean.parseBoolean(config.getOrElse(IncrementalModeField, "false"))) {
        incrementalAnalysis.applyIncrementalMode(data, commonContext, taskDefinition, server, repositoryConfig)
        // The log line is written only when the incremental step put the diff entry. An empty
        // value means a full analysis. Otherwise the count is the number of comma-separated paths,
        // so a,b,c gives 3.
        Option(data.get(SonarDiffFiles)).foreach { files =>
          preparationLog += (if (files.isEmpty) "Incremental mode: full analysis"
          else s"Incremental mode: analysing only the files that the pull request changes (${files.split(',').length})")
        }
      }
    } catch {
      case NonFatal(e) =>
        error("Could not prepare the SonarQube analysis", e)
        // String.valueOf turns a null message into the text null, so the error entry is still
        // present.
        data.put(RuntimeProviderError, String.valueOf(e.getMessage))
    }
    if (preparationLog.nonEmpty) data.put(PreparationLog, preparationLog.map("SONAR4BAMBOO: " + _).mkString("\n"))
    data
  }

  private def chosenServer(config: mutable.Map[String, String]): Option[SonarServerEntity] =
    if (config.get(SonarServerSelectionField).contains(FromBuildContext)) None
    else config.get(ChosenSonarConfigIdField).filter(_.trim.nonEmpty).map { id =>
      // A non-numeric id throws NumberFormatException, which reaches the catch in
      // populateRuntimeTaskData just like a missing configuration does.
      sonarServerConfigDao.findById(id.trim.toInt)
        .getOrElse(throw new IllegalStateException(s"The SonarQube server configuration $id does not exist."))
    }

  private def putServerData(data: util.Map[String, String], server: SonarServerEntity, config: mutable.Map[String, String]): Unit = {
    // Null and blank values are left out, so the task never reads an empty host URL or login.
    def putIfSet(key: String, value: String): Unit = Option(value).filter(_.trim.nonEmpty).foreach(data.put(key, _))
    putIfSet(SonarHostUrl, server.getServerHostUrl)
    putIfSet(DisplaySonarHostUrl, server.getDisplayServerHostUrl)
    putIfSet(SonarOrganizationKey, server.getOrganizationKey)
    putIfSet(SonarEdition, server.getSonarEdition)
    credentials(server, config).foreach { c =>
      putIfSet(SonarLogin, c.login)
      c.password.foreach(putIfSet(SonarPassword, _))
    }
    // The server is asked for its version at preparation time; when the client yields none, no
    // version entry is written.
    sonarClient.getSonarVersion(server.getServerHostUrl).foreach(v => data.put(SonarServerVersion, v.toString))
    data.put(SonarQualityGateOption, qualityGateOption(server, config))
  }

  /** The plan's own token, else the server's shared account where the server allows it. */
  private def credentials(server: SonarServerEntity, config: mutable.Map[String, String]): Option[Credentials] =
    config.get(SonarPlanTokenField).filter(_.trim.nonEmpty) match {
      case Some(token) => Some(Credentials(customVariableContext.substituteString(token), None))
      // A null allow flag counts as allowed. An explicit false without a plan token fails the
      // preparation.
      case None if Option(server.getAllowSharedServiceToken).forall(_.booleanValue) =>
        Credentials.by(server)(variableDefinitionManager, encryptionService)
      case None =>
        throw new IllegalStateException(s"The SonarQube server '${server.getServerName}' requires the plan to configure its own token.")
    }

  /** The server's setting, unless it lets the task override it and the task does. */
  private def qualityGateOption(server: SonarServerEntity, config: mutable.Map[String, String]): String = {
    val serverOption = if (Option(server.getEnableQgBuildBreaker).exists(_.booleanValue)) QualityGateBreakBuild else QualityGateNone
    // A null override flag counts as allowed. A task value outside the three known options falls
    // back to the server's option.
    if (Option(server.getOverrideQgBuildBreaker).forall(_.booleanValue))
      config.get(QualityGateOptionField).filter(Set(QualityGateBreakBuild, QualityGateCheckOnly, QualityGateNone)).getOrElse(serverOption)
    else serverOption
  }

  /** The plan repository's clone URL, as Bamboo's variables give it. */
  private def repositoryConfig: Map[String, String] =
    // An unresolved variable comes back starting with ${ and gives an empty map, so no repository
    // URL is passed on.
    Option(customVariableContext.substituteString("${bamboo.planRepository.repositoryUrl}"))
      .filterNot(_.startsWith("${"))
      .map(BitbucketHelper.RepositoryUrlKey -> _).toMap
}
