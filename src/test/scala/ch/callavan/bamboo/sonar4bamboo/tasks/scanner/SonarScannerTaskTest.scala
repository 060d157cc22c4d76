/*
 * Checks the scanner task end to end, from a sonar-project.properties file through to the link
 * panel HTML. The properties file sets the key "demo" and sources "src", so only src/A.java is
 * analysed and README.md is left out. The test checks that credentials are masked in the log and
 * then reads the build's custom data: the dashboard URL and the quality gate result as parsed by
 * SonarBuildResultSummary. Finally that data is wrapped in a chain summary and rendered by
 * SonarBuildResultsLinkPanel, which must link to the same dashboard.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.scanner

import ch.callavan.bamboo.sonar4bamboo.qgstatus.QualityGateStatus
import ch.callavan.bamboo.sonar4bamboo.results.SonarBuildResultSummary
import ch.callavan.bamboo.sonar4bamboo.resultslink.SonarBuildResultsLinkPanel
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants.{SonarTasksFailedQualityGates, SonarTasksVisitUrls}
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.ChosenSonarConfigIdField
import ch.callavan.bamboo.sonar4bamboo.tasks.TaskRun
import com.atlassian.bamboo.chains.ChainResultsSummary
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.resultsummary.{ResultsSummary, ResultsSummaryManager}
import com.atlassian.bamboo.task.TaskState
import com.atlassian.plugin.PluginAccessor
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.util.Using

class SonarScannerTaskTest {

  @Test
  def analysesTheSourcesPassesTheGateAndLinksTheDashboard(): Unit = Using.resource(new TaskRun) { run =>
    run.file("sonar-project.properties", "sonar.projectKey=demo\nsonar.sources=src\n")
    run.file("src/A.java")
    run.file("README.md")
    // The project key comes from the properties file, not from the task config.
    val config = Map(ChosenSonarConfigIdField -> run.server().getID.toString)
    val task = new SonarScannerTask(run.processService, run.capabilities(SonarScannerCapabilityHelper.CapabilityKey),
      new EnvironmentVariableAccessor, run.variables)

    assertEquals(TaskState.SUCCESS, task.execute(run.context(config, run.runtime(config))).getTaskState, run.log)
    assertEquals(List("src/A.java"), run.analyses("demo").head.files.asScala.toList)
    assertTrue(run.log.contains("-Dsonar.login=****** -Dsonar.password=******"), run.log)
    // The literal "s3cret" must not appear anywhere in the log, not just in the masked arguments.
    assertFalse(run.log.contains("s3cret"), run.log)

    val data = run.buildResult.getCustomBuildData
    val dashboard = s"${run.displayUrl}/dashboard?id=demo"
    assertEquals(dashboard, data.get(SonarTasksVisitUrls))
    // The parsed gate results, flattened across tasks, must hold exactly one passing gate for
    // demo.
    assertEquals(List(QualityGateStatus("SUCCESS", "All quality gates passed", "demo", "demo")),
      SonarBuildResultSummary.fromTaskResultQualityGates(data.get(SonarTasksFailedQualityGates)).flatMap(_.qualityGates))
    // The panel reads the job data from the "resultSummary" entry, so the data is wrapped as the
    // only job summary of a chain.
    val summary = new ChainResultsSummary(List(new ResultsSummary("PROJ-PLAN-JOB1", data)).asJava)
    val html = new SonarBuildResultsLinkPanel(new PluginAccessor, new ResultsSummaryManager)
      .getHtml(Map[String, AnyRef]("resultSummary" -> summary).asJava)
    assertTrue(html.contains(s"""<a href="$dashboard">"""), html)
  }
}
