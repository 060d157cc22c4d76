/*
 * Runs GradleSonarTask against project "gradle", whose gate fails on coverage 10 "LT" 50. The task
 * runs first with the configured Gradle and then through a wrapper in the working directory. A
 * check-only gate logs the failure but keeps SUCCESS. The deprecated old-plugin setting throws,
 * and an empty configuration fails with the scanner's message.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.gradle

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.TaskRun
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.task.{TaskException, TaskState}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.nio.file.Files
import scala.util.Using

class GradleSonarTaskTest {

  @Test
  def runsGradleOrItsWrapperAndOnlyReportsTheGateWhenAsked(): Unit = Using.resource(new TaskRun) { run =>
    run.sonar.project("gradle").measure("coverage", "10").condition("coverage", "LT", "50")
    val config = Map(ChosenSonarConfigIdField -> run.server().getID.toString, SonarProjectKeyField -> "gradle",
      QualityGateOptionField -> QualityGateCheckOnly)
    val task = new GradleSonarTask(run.processService, run.capabilities(GradleCapabilityHelper.CapabilityKey),
      new EnvironmentVariableAccessor, run.variables)

    // The option is check-only, so the failed gate only adds an error line and the state stays
    // SUCCESS.
    assertEquals(TaskState.SUCCESS, task.execute(run.context(config, run.runtime(config))).getTaskState, run.log)
    assertTrue(run.errors.contains("Failed SonarQube quality gate: coverage: 10 (is less than 50)"), run.errors)
    // The Gradle run leaves its report under build/sonar in the working directory.
    assertTrue(new File(run.workDir, "build/sonar/report-task.txt").isFile)

    // Links gradlew in the working directory to the one in run.home. With an empty wrapper
    // location, the command starts "./gradlew".
    Files.createSymbolicLink(new File(run.workDir, "gradlew").toPath, new File(run.home, "bin/gradlew").toPath)
    val withWrapper = config + (UseGradleWrapper -> "true") + (GradleWrapperLocation -> "")
    assertEquals(TaskState.SUCCESS, task.execute(run.context(withWrapper, run.runtime(withWrapper))).getTaskState, run.log)
    assertTrue(run.log.contains("Running command line: ./gradlew sonarqube --info -D"), run.log)
    // Both runs uploaded, which gives two analyses.
    assertEquals(2, run.analyses("gradle").size)

    val old = config + (UseNewGradleSonarQubePluginDeprecated -> "false")
    // Setting the new-plugin option to "false" makes execute throw TaskException instead of
    // returning a state.
    assertThrows(classOf[TaskException], () => task.execute(run.context(old, run.runtime(old))))
    // With no configuration or runtime data, the scan lacks a project key and fails.
    assertEquals(TaskState.FAILED, task.execute(run.context(Map(), Map())).getTaskState)
    assertTrue(run.errors.contains("SonarQube analysis error: You must define the following mandatory properties"), run.errors)
  }
}
