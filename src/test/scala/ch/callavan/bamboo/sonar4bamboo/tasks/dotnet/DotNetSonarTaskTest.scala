/*
 * Runs the .NET begin and end tasks in sequence against project "net", whose gate fails on bugs 1
 * "GT" 0. The working directory holds the scanner DLL and one source file. Begin succeeds, and end
 * runs the analysis, masks the login in its command line, and fails the task on the gate.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.dotnet

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.TaskRun
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.task.TaskState
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Using

class DotNetSonarTaskTest {

  @Test
  def beginAndEndAnalyseAndBreakOnTheGate(): Unit = Using.resource(new TaskRun) { run =>
    run.sonar.project("net").measure("bugs", "1").condition("bugs", "GT", "0")
    run.file("tools/SonarScanner.MSBuild.dll")
    run.file("Lib/Lib.cs")
    val config = Map(ChosenSonarConfigIdField -> run.server().getID.toString, SonarProjectKeyField -> "net",
      MsBuilDllField -> "tools/SonarScanner.MSBuild.dll")
    // Both tasks share one capability context whose dotnet home is run.home.
    val capabilities = run.capabilities(DotNetCapabilityHelper.CapabilityKey)
    val begin = new DotNetBeginAnalysisSonarTask(run.processService, capabilities, new EnvironmentVariableAccessor, run.variables)
    val end = new DotNetEndAnalysisSonarTask(run.processService, capabilities, new EnvironmentVariableAccessor, run.variables)

    assertEquals(TaskState.SUCCESS, begin.execute(run.context(config, run.runtime(config))).getTaskState, run.log)
    // Runtime data is computed again for end. The shared logger means the log checked next holds
    // both runs.
    assertEquals(TaskState.FAILED, end.execute(run.context(config, run.runtime(config))).getTaskState, run.log)
    // The DLL path is relative to the working directory, and the login value appears only masked.
    assertTrue(run.log.contains(s"${run.home}/bin/dotnet tools/SonarScanner.MSBuild.dll end /d:sonar.login=****** "), run.log)
    assertTrue(run.errors.contains("Failed SonarQube quality gate: bugs: 1 (is greater than 0)"), run.errors)
    // The upload lists the source file and the DLL in this order.
    assertEquals(java.util.List.of("Lib/Lib.cs", "tools/SonarScanner.MSBuild.dll"), run.analyses("net").head.files)
  }
}
