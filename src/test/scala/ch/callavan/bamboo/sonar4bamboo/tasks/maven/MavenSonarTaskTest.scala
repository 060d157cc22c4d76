/*
 * Runs the Maven 3 and Maven 2 tasks and checks Maven capability detection. Maven 3 runs with a
 * repository-isolation decorator and a temp-directory decorator registered under its plugin key,
 * and its upload shows the rewritten maven.repo.local and java.io.tmpdir. Maven 2 fails on a
 * failed gate and on a missing project key. System properties set for a test are cleared in
 * finally so later tests do not see them.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarClientImpl
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.TaskRun
import ch.callavan.bamboo.sonar4bamboo.tasks.maven.decorators.{IsolatedTmpDirDecorator, Maven3IsolatedRepositoryDecorator}
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.task.TaskState
import com.atlassian.bamboo.v2.build.agent.ExecutableBuildAgent
import com.atlassian.bamboo.v2.build.agent.capability.{AgentContext, CapabilityConfigurationManager, CapabilitySet}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import scala.util.Using

class MavenSonarTaskTest {

  @Test
  def maven3RunsWithTheDecoratorsAndPassesTheGate(): Unit = Using.resource(new TaskRun) { run =>
    val tmp = new File(run.workDir, "tmp")
    // The temp-directory decorator reads this property. The expected java.io.tmpdir below is this
    // directory plus the build key.
    System.setProperty("bamboo.build.parent.tmpdir", tmp.getPath)
    try {
      // Decorators are registered under "maven3.task", which only takes effect because execute
      // passes the same plugin key. Agent 7 and build directory /opt/agent produce the expected
      // repository /opt/agent/.m2/AGENT-7/repository.
      run.processService.addCommandDecorator("maven3.task", new Maven3IsolatedRepositoryDecorator(
        new AgentContext(new ExecutableBuildAgent(7)), new BuildDirectoryManager("/opt/agent"), new CapabilityConfigurationManager))
      run.processService.addCommandDecorator("maven3.task", new IsolatedTmpDirDecorator)
      val config = Map(ChosenSonarConfigIdField -> run.server().getID.toString, SonarProjectKeyField -> "mvn3",
        ExecutableLabelField -> "Maven 3", UseLocalRepositoryIsolationField -> "true")
      val task = new Maven3SonarTask(run.processService, run.capabilities("system.builder.mvn3.Maven 3"),
        new EnvironmentVariableAccessor, run.variables)

      assertEquals(TaskState.SUCCESS, task.execute(run.context(config, run.runtime(config), "maven3.task")).getTaskState, run.log)
      val parameters = run.analyses("mvn3").head.parameters
      assertEquals("/opt/agent/.m2/AGENT-7/repository", parameters.get("maven.repo.local"))
      // The build key PROJ-PLAN-JOB1 comes from TaskRun's build context.
      assertEquals(new File(tmp, "PROJ-PLAN-JOB1").getAbsolutePath, parameters.get("java.io.tmpdir"))
      // Maven 3 leaves its report under target/sonar in the working directory.
      assertTrue(new File(run.workDir, "target/sonar/report-task.txt").isFile)
    } finally System.clearProperty("bamboo.build.parent.tmpdir")
  }

  @Test
  def maven2FailsOnTheGateAndOnMavenErrors(): Unit = Using.resource(new TaskRun) { run =>
    run.sonar.project("mvn2").measure("bugs", "3").condition("bugs", "GT", "0")
    val config = Map(ChosenSonarConfigIdField -> run.server().getID.toString, SonarProjectKeyField -> "mvn2")
    // Unlike Maven3SonarTask, the Maven 2 task also takes a SonarClientImpl.
    val task = new Maven2SonarTask(run.processService, run.capabilities("system.builder.mvn2.Maven 2"), new SonarClientImpl,
      new EnvironmentVariableAccessor, run.variables)

    // Bugs 3 against "GT 0" fails the gate, and the server's breakBuild default turns that into
    // FAILED.
    assertEquals(TaskState.FAILED, task.execute(run.context(config, run.runtime(config))).getTaskState, run.log)
    assertTrue(run.errors.contains("Failed SonarQube quality gate: bugs: 3 (is greater than 0)"), run.errors)
    // Empty configuration and runtime data leave out sonar.projectKey, and the scanner's complaint
    // is passed on with the prefix.
    assertEquals(TaskState.FAILED, task.execute(run.context(Map(), Map())).getTaskState)
    assertTrue(run.errors.contains("SonarQube analysis error: You must define the following mandatory properties: sonar.projectKey"),
      run.errors)
  }

  @Test
  def detectsMaven3ButNotMaven2InAMaven3Home(): Unit = {
    // Points MAVEN2_HOME at the same home the tasks use. The Maven 3 helper registers it as "Maven
    // 3", while the Maven 2 helper registers no "Maven 2" capability for it.
    System.setProperty("MAVEN2_HOME", new File("stubs/standin/scanner/home").getAbsolutePath)
    try {
      assertEquals(System.getProperty("MAVEN2_HOME"),
        new Maven3CapabilityHelper().addDefaultCapabilities(new CapabilitySet).getCapability("system.builder.mvn3.Maven 3").getValue)
      assertNull(new Maven2CapabilityHelper().addDefaultCapabilities(new CapabilitySet).getCapability("system.builder.mvn2.Maven 2"))
    } finally System.clearProperty("MAVEN2_HOME")
  }
}
