/*
 * Checks that the runner task turns additional properties into scanner parameters after resolving
 * Bamboo variables, and that it reports authentication errors. Host, login, password and key come
 * straight from the runtime map, with no chosen server config. A first run with valid credentials
 * must succeed; its analysis, report file and dashboard link are checked. A second run with only
 * the password changed must fail with "Not authorized".
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.runner

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.AdditionalPropertiesField
import ch.callavan.bamboo.sonar4bamboo.tasks.TaskRun
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.task.TaskState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import scala.util.Using

class SonarRunnerTaskTest {

  @Test
  def runsWithTheAdditionalPropertiesAndReportsItsErrors(): Unit = Using.resource(new TaskRun) { run =>
    run.file("src/A.java")
    val task = new SonarRunnerTask(run.processService, run.capabilities(SonarRunnerCapabilityHelper.CapabilityKey),
      new EnvironmentVariableAccessor, run.variables)
    // Provides the value that ${bamboo.planRepository.branchName} resolves to, giving
    // sonar.branch.name=feature/x.
    run.variables.setVariables(java.util.Map.of("planRepository.branchName", "feature/x"))
    // The double space between the two properties must not break parsing, since both are expected
    // to take effect.
    val config = Map(AdditionalPropertiesField -> "-Dsonar.branch.name=${bamboo.planRepository.branchName}  -Dsonar.sources=src")
    val runtime = Map(SonarHostUrl -> run.sonar.getUrl, SonarLogin -> "ci", SonarPassword -> "s3cret", SonarProjectKey -> "runner")

    assertEquals(TaskState.SUCCESS, task.execute(run.context(config, runtime)).getTaskState, run.log)
    val analysis = run.analyses("runner").head
    assertEquals("feature/x", analysis.parameters.get("sonar.branch.name"))
    assertEquals(java.util.List.of("src/A.java"), analysis.files)
    assertTrue(new File(run.workDir, ".scannerwork/report-task.txt").isFile)
    // Here the link uses run.sonar.getUrl, because that is the host URL given in the runtime map.
    assertEquals(s"${run.sonar.getUrl}/dashboard?id=runner", run.buildResult.getCustomBuildData.get(SonarTasksVisitUrls))

    // Adding the pair replaces only the password key in the immutable map, so the other values
    // stay valid.
    assertEquals(TaskState.FAILED, task.execute(run.context(config, runtime + (SonarPassword -> "wrong"))).getTaskState)
    assertTrue(run.errors.contains("SonarQube analysis error: Not authorized."), run.errors)
  }
}
