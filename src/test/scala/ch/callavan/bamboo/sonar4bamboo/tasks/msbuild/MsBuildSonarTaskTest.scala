/*
 * Checks that the MSBuild begin and end tasks must run as a pair in the same work directory, using
 * a TaskRun fixture. Both tasks share one process service, capability set and variable store, and
 * each execution gets a fresh context built from the same config. End run alone must fail; then
 * begin and end run in order and must succeed. The test then checks the masked credentials in each
 * logged command, the analysed file list, the report-task file under .sonarqube and the dashboard
 * link kept in the build result.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.msbuild

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants.SonarTasksVisitUrls
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.TaskRun
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.task.TaskState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import scala.util.Using

class MsBuildSonarTaskTest {

  @Test
  def beginAndEndAnalyseAndPassTheGate(): Unit = Using.resource(new TaskRun) { run =>
    run.file("App/Program.cs")
    // The server id lets run.runtime supply host and credentials, and the key "msb" is the one
    // run.analyses is queried with later.
    val config = Map(ChosenSonarConfigIdField -> run.server().getID.toString, SonarProjectKeyField -> "msb")
    val capabilities = run.capabilities(MsBuildCapabilityHelper.CapabilityKey)
    val begin = new MsBuildBeginAnalysisSonarTask(run.processService, capabilities, new EnvironmentVariableAccessor, run.variables)
    val end = new MsBuildEndAnalysisSonarTask(run.processService, capabilities, new EnvironmentVariableAccessor, run.variables)

    // Running end first must fail because no begin step has prepared this directory.
    assertEquals(TaskState.FAILED, end.execute(run.context(config, run.runtime(config))).getTaskState)
    assertTrue(run.errors.contains("SonarQube analysis error: The begin step was not run in this directory."), run.errors)

    assertEquals(TaskState.SUCCESS, begin.execute(run.context(config, run.runtime(config))).getTaskState, run.log)
    assertTrue(run.log.contains(
      s"SonarScanner.MSBuild.exe begin /d:sonar.host.url=${run.sonar.getUrl} /d:sonar.login=****** /d:sonar.password=****** /k:msb\n"),
      run.log)
    assertEquals(TaskState.SUCCESS, end.execute(run.context(config, run.runtime(config))).getTaskState, run.log)
    // Unlike the begin command, the end command is expected with its full path under run.home/bin.
    assertTrue(run.log.contains(s"${run.home}/bin/SonarScanner.MSBuild.exe end /d:sonar.login=****** /d:sonar.password=******\n"),
      run.log)
    assertEquals(java.util.List.of("App/Program.cs"), run.analyses("msb").head.files)
    assertTrue(new File(run.workDir, ".sonarqube/out/.sonar/report-task.txt").isFile)
    // The link is built from run.displayUrl rather than the server URL.
    assertEquals(s"${run.displayUrl}/dashboard?id=msb", run.buildResult.getCustomBuildData.get(SonarTasksVisitUrls))
  }
}
