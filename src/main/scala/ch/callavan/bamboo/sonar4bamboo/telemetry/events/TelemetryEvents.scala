/*
 * Builds anonymised telemetry events for SonarQube task runs and server setup, then hands them to
 * a shared TelemetryContext. Each public method reads raw configuration maps or a server entity.
 * It hashes identifying values such as keys and URLs. It maps missing entries to fixed
 * placeholders and classifies the authentication method, before emitting one event per call. The
 * two methods share no state beyond the context, and neither depends on the other being called
 * first.
 */
package ch.callavan.bamboo.sonar4bamboo.telemetry.events

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerEntity
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants.{SonarEdition, SonarHostUrl, SonarLogin, SonarPassword, SonarProjectKey, SonarQualityGateOption, SonarServerVersion}
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.{IncrementalModeField, SonarServerSelectionField}
import ch.callavan.sonar.SonarServer
import ch.callavan.telemetry.{TelemetryContext, TelemetryEvent, TelemetryEventName}
import org.apache.maven.artifact.versioning.ArtifactVersion

import java.util

/**
 * The context supplies the host URL hash used to salt keys and is the sink for every event built
 * here.
 */
class TelemetryEvents(ctx: TelemetryContext) {

  /**
   * taskConfig holds the task's own saved fields, while finalConfig holds the resolved Sonar
   * properties; each reported field reads from whichever map the code names.
   */
  def postTaskUsed(
    task: String,
    jobKey: String,
    taskConfig: util.Map[String, String],
    finalConfig: util.Map[String, String]
  ): Unit = {
    // The host URL hash is prepended so identical job keys on different instances hash apart. For
    // jobKey "PROJ-PLAN-JOB1", keys are [hostHash, PROJ, PLAN, JOB1]. The project hash comes from
    // "hostHash-PROJ" and the plan hash from "hostHash-PROJ-PLAN".
    val keys = ctx.hostUrlHash +: jobKey.split("-")
    // When jobKey has no dashes, e.g. "PROJ", keys has only two elements, so the plan hash equals
    // the project hash.
    val projectKeyHash = keys.slice(0, 2).mkString("-").hashCode.toString
    val planKeyHash = keys.slice(0, 3).mkString("-").hashCode.toString
    // A missing host URL is treated as an empty string for both the cloud check and the hash.
    val isSonarCloud = SonarServer.isSonarCloud(finalConfig.getOrDefault(SonarHostUrl, "")).toString
    val sonarServerUrlHash = finalConfig.getOrDefault(SonarHostUrl, "").hashCode.toString

    val event = TelemetryEvent(
      TelemetryEventName("TaskRun"),
      "icqbamboo",
      false,
      Map(
        "taskName" -> task,
        "projectKeyHash" -> projectKeyHash,
        "planKeyHash" -> planKeyHash,
        "sqServerUrlHash" -> sonarServerUrlHash,
        "sqProjectKeyHash" -> finalConfig.getOrDefault(SonarProjectKey, "null").hashCode.toString,
        "sqVersion" -> finalConfig.getOrDefault(SonarServerVersion, "unknown"),
        "sqEdition" -> finalConfig.getOrDefault(SonarEdition, "unknown"),
        "isSonarCloud" -> isSonarCloud,
        "sqServerSelectionOrigin" -> taskConfig.getOrDefault(SonarServerSelectionField, ""),
        "incrementalMode" -> java.lang.Boolean.parseBoolean(taskConfig.get(IncrementalModeField)).toString,
        "qualityGateOption" -> finalConfig.getOrDefault(SonarQualityGateOption, ""),
        "authenticationMethod" ->
          (if (finalConfig.getOrDefault(SonarPassword, "").nonEmpty) "password"
          else if (finalConfig.getOrDefault(SonarLogin, "").nonEmpty) "token"
          else "unknown")
      )
    )
    ctx.collectEventDiscard(event)
  }

  /**
   * The action parameter is a union of string literals, so callers can pass only "add" or "edit".
   */
  def serverConfigured(
    action: "add" | "edit",
    serverCount: Int,
    version: Option[ArtifactVersion],
    cfg: SonarServerEntity
  ): Unit = {
    // The host URL must be non-null, since hashCode is called on it directly.
    val sonarServerUrlHash = cfg.getServerHostUrl.hashCode.toString
    val isSonarCloud = SonarServer.isSonarCloud(cfg.getServerHostUrl).toString
    val event = TelemetryEvent(
      TelemetryEventName("SqServerConfigured"),
      "icqbamboo",
      true,
      Map(
        "action" -> action,
        "sqServerUrlHash" -> sonarServerUrlHash,
        "sqEdition" -> Option(cfg.getSonarEdition).filter(_.nonEmpty).getOrElse("unknown"),
        "sqVersion" -> version.map(_.toString).getOrElse("unknown"),
        "sqServerCount" -> serverCount.toString,
        "isSonarCloud" -> isSonarCloud,
        "authenticationMethod" ->
          (if (Option(cfg.getServerTokenBambooVar).exists(_.nonEmpty)) {
            "tokenBambooVar"
          } else if (Option(cfg.getServerUsertoken).exists(_.nonEmpty)) {
            "token"
          } else if (Option(cfg.getServerPwBambooVar).exists(_.nonEmpty)) {
            "passwordBambooVar"
          } else if (Option(cfg.getServerPassword).exists(_.nonEmpty)) {
            "password"
          } else {
            "unknown"
          })
      )
    )
    ctx.collectEventDiscard(event)
  }

}
