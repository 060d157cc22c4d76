/*
 * Runs the shared task flow through SonarScannerTask against one TaskRun per test. It covers how
 * each quality gate option turns a failed gate into a task state and a recorded result, and how
 * preparation data from the runtime provider skips the scan or errors the task. It also checks
 * that scanner failures and refused tokens end as FAILED with prefixed messages. The logger and
 * build result belong to the TaskRun, so log text and custom build data build up across every scan
 * within one test.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.qgstatus.QualityGateStatus
import ch.callavan.bamboo.sonar4bamboo.results.{SonarBuildResultSummary, TaskResultQualityGates}
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.scanner.{SonarScannerCapabilityHelper, SonarScannerTask}
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.task.TaskState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

class AbstractSonarTaskTest {

  /**
   * Builds a fresh task for each call, whose scanner capability points at run.home, and returns
   * only the state. Logs, analyses and build data are read back from run afterwards.
   */
  private def scan(run: TaskRun, config: Map[String, String], runtime: Map[String, String]): TaskState =
    new SonarScannerTask(run.processService, run.capabilities(SonarScannerCapabilityHelper.CapabilityKey),
      new EnvironmentVariableAccessor, run.variables).execute(run.context(config, runtime)).getTaskState

  @Test
  def failedQualityGateBreaksTheBuildOnlyWhenAsked(): Unit = Using.resource(new TaskRun) { run =>
    // A measured coverage of 50 against a "LT 80" condition fails the gate. The message asserted
    // below, "coverage: 50 (is less than 80)", is built from these three values.
    run.sonar.project("demo").measure("coverage", "50").condition("coverage", "LT", "80")
    val server = Map(ChosenSonarConfigIdField -> run.server().getID.toString, SonarProjectKeyField -> "demo")
    // Computes the runtime data again from the same configuration before each scan, in the order
    // the host follows: provider first, then task.
    def gate(config: Map[String, String]) = scan(run, config, run.runtime(config))
    // This is a def, so each use reads the custom build data anew. Every failed gate that gets
    // recorded adds one entry to the shared build result.
    def recorded = SonarBuildResultSummary.fromTaskResultQualityGates(
      run.buildResult.getCustomBuildData.get(SonarTasksFailedQualityGates)).toList

    // No QualityGateOptionField is set, so the server's breakBuild flag decides, and server()
    // defaults it to true.
    assertEquals(TaskState.FAILED, gate(server), run.log) // the server's option: breakBuild
    assertTrue(run.errors.contains("Failed SonarQube quality gate: coverage: 50 (is less than 80)"), run.errors)
    assertEquals(List(TaskResultQualityGates(1, List(QualityGateStatus("ERROR", "coverage: 50 (is less than 80)", "demo", "demo")))),
      recorded)
    // With check-only, the failed gate is still recorded as a second entry but the task succeeds.
    // With QualityGateNone below, nothing is recorded and the count stays at 2.
    assertEquals(TaskState.SUCCESS, gate(server + (QualityGateOptionField -> QualityGateCheckOnly)))
    assertEquals(2, recorded.size)
    assertEquals(TaskState.SUCCESS, gate(server + (QualityGateOptionField -> QualityGateNone)))
    assertEquals(2, recorded.size)
    // The gate option never stops the upload, so each of the three scans left an analysis.
    assertEquals(3, run.analyses("demo").size)
  }

  @Test
  def preparationSkipsOrFailsTheTask(): Unit = Using.resource(new TaskRun) { run =>
    // Once SonarNoPullRequest is set, the task writes PreparationLog to the build log and succeeds
    // without launching the scanner. This is why no "Running command line" entry appears.
    assertEquals(TaskState.SUCCESS, scan(run, Map(), Map(SonarNoPullRequest -> "true", PreparationLog -> "SONAR4BAMBOO: prepared")))
    assertTrue(run.log.contains("SONAR4BAMBOO: prepared"), run.log)
    assertFalse(run.log.contains("Running command line"), run.log)

    // ID 999 was never created in the DAO, so the provider's error turns the task into ERROR
    // rather than FAILED.
    val unknown = Map(ChosenSonarConfigIdField -> "999")
    assertEquals(TaskState.ERROR, scan(run, unknown, run.runtime(unknown)))
    assertTrue(run.errors.contains("The SonarQube server configuration 999 does not exist."), run.errors)
  }

  @Test
  def scannerErrorsAndRefusedUploadsFailTheTask(): Unit = Using.resource(new TaskRun) { run =>
    // Only the host URL is given and no project key. The scanner's own complaint is passed on
    // after the "SonarQube analysis error:" prefix.
    assertEquals(TaskState.FAILED, scan(run, Map(), Map(SonarHostUrl -> run.sonar.getUrl)))
    assertTrue(run.errors.contains("SonarQube analysis error: You must define the following mandatory properties: sonar.projectKey"),
      run.errors)

    // The server is not shared, which is why a plan token is configured. Its value is a Bamboo
    // variable reference, resolved from the variables set on the next line.
    val config = Map(ChosenSonarConfigIdField -> run.server(shared = false).getID.toString, SonarProjectKeyField -> "demo",
      SonarPlanTokenField -> "${bamboo.sonarToken}")
    run.variables.setVariables(java.util.Map.of("sonarToken", "squ_plan"))
    // The server knows no such token yet, so the upload is refused. After addToken, the same scan
    // succeeds, and the token's value never reaches the build log.
    assertEquals(TaskState.FAILED, scan(run, config, run.runtime(config)))
    assertTrue(run.errors.contains("SonarQube analysis error: Not authorized."), run.errors)
    run.sonar.addToken("squ_plan")
    assertEquals(TaskState.SUCCESS, scan(run, config, run.runtime(config)), run.log)
    assertFalse(run.log.contains("squ_plan"), run.log)
  }
}
