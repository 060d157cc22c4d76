/*
 * Drives incremental mode end to end. A BitbucketStandIn is reached through an application link. A
 * SonarRuntimeTaskDataProvider holds only an IncrementalAnalysis and the variable context, and a
 * shell script in place of the scanner writes out its arguments. Each run sets the plan variables,
 * lets the provider compute runtime data, executes SonarScannerTask with that data, and returns
 * the runtime map, the task state and the captured arguments. The captured arguments are None when
 * the scanner never started. Every fixture is built per test instance and removed in close.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.bitbucket.{BitbucketHelper, PullRequestService}
import ch.callavan.bamboo.sonar4bamboo.sonar.IncrementalAnalysis
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.scanner.SonarScannerTask
import com.atlassian.applinks.api.application.bitbucket.BitbucketApplicationType
import com.atlassian.applinks.api.{ApplicationLink, ApplicationLinkService}
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.task.{TaskContext, TaskDefinition, TaskState}
import com.atlassian.bamboo.v2.build.agent.capability.{CapabilityContext, CapabilityImpl, CapabilitySet}
import com.atlassian.bamboo.v2.build.{BuildContext, CurrentBuildResult}
import com.atlassian.bamboo.variable.CustomVariableContext
import com.atlassian.sal.api.ApplicationProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.{AfterEach, Test}
import standin.bitbucket.BitbucketStandIn

import java.io.File
import java.net.URI
import java.nio.file.Files
import scala.jdk.CollectionConverters._

class IncrementalModeTest {

  /**
   * JUnit's default lifecycle creates a new instance for each test, so every test gets its own
   * Bitbucket server, links and temporary directory.
   */
  private val bitbucket = new BitbucketStandIn
  private val links = new ApplicationLinkService
  private val link = new ApplicationLink("bb", "Bitbucket", classOf[BitbucketApplicationType], URI.create(bitbucket.getUrl), URI.create(bitbucket.getUrl))
  links.addApplicationLink(link)
  // The authorised user is the same "ci" that run places in BambooUserNameField.
  link.authoriseUser("ci")
  // Pull request 3 sits on another branch in every test, so a lookup must match on the build's
  // branch. A branch such as feature/none still finds nothing.
  bitbucket.addPullRequest("PROJ", "app", 3, "feature/other", "other.txt")

  private val vars = new CustomVariableContext
  private val helper = new BitbucketHelper(new ImpersonationService, links, new ApplicationProperties("http://bamboo", "10"))
  /**
   * Only the incremental analysis and the variable context are supplied. Every run below selects
   * the server with FromBuildContext.
   */
  private val provider = new SonarRuntimeTaskDataProvider(null, null, null, null,
    new IncrementalAnalysis(vars, helper, new PullRequestService(vars, helper)), vars)

  /** A scanner that records its arguments, and a checkout with a module "lib" and none at its root. */
  private val work = Files.createTempDirectory("incremental").toFile
  private val args = new File(work, "args.txt")
  private val scanner = new File(work, "scanner/bin/sonar-scanner")
  scanner.getParentFile.mkdirs()
  // The script prints each argument on its own line into args.txt, so each -D property becomes one
  // line. In the s-interpolator, $$ yields a literal $, which gives the shell "$@".
  Files.writeString(scanner.toPath, s"#!/bin/sh\nprintf '%s\\n' \"$$@\" > '$args'\n")
  scanner.setExecutable(true)
  private val checkout = new File(work, "checkout")
  // lib holds a pom.xml and the checkout root has none. Paths under lib/ therefore become relative
  // to lib in the inclusions, while other paths stay as they are.
  new File(checkout, "lib").mkdirs()
  Files.writeString(new File(checkout, "lib/pom.xml").toPath, "<project/>\n")

  @AfterEach def close(): Unit = {
    bitbucket.close()
    // Reverse order visits children before their parents, since Files.delete refuses a directory
    // that is not empty.
    Files.walk(work.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(Files.delete)
  }

  /** As the host runs a task: the runtime provider first, then the task with the data it gave. */
  private def run(branch: Option[String], noPullRequest: String, variables: Map[String, String] = Map.empty) = {
    // With no branch, no repository variables are set, which models a plan without a repository.
    vars.setVariables((variables ++ branch.map(b => Map("planRepository.branchName" -> b,
      "planRepository.repositoryUrl" -> bitbucket.cloneUrl("PROJ", "app"))).getOrElse(Map.empty)).asJava)
    // Only the option for builds without a pull request varies between runs. The pattern
    // feature/.* decides whether a branch qualifies for incremental mode at all.
    val definition = new TaskDefinition(1, "scanner", Map(SonarServerSelectionField -> FromBuildContext,
      IncrementalModeField -> "true", IncrementalModeGitBranchPatternField -> "feature/.*",
      BambooUserNameField -> "ci", IncrementalNoPullRequestField -> noPullRequest).asJava)
    val runtime = provider.populateRuntimeTaskData(definition, new BuildContext("PROJ-APP", "app", new CurrentBuildResult))
    // Deleting the capture file first means a missing file after execute shows that this run never
    // started the scanner.
    args.delete()
    val capabilities = new CapabilitySet
    // The capability value is the scanner's grandparent directory, work/scanner, under which
    // bin/sonar-scanner is the script written above.
    capabilities.addCapability(new CapabilityImpl("system.builder.sos", scanner.getParentFile.getParent))
    val result = new SonarScannerTask(new ProcessService, new CapabilityContext(capabilities), new EnvironmentVariableAccessor, vars)
      .execute(new TaskContext(1, "scanner", new ConfigurationMap(definition.getConfiguration), new BuildLogger,
        checkout, checkout, runtime, new BuildContext("PROJ-APP", "app", new CurrentBuildResult)))
    val analysed = if (args.isFile) Some(Files.readAllLines(args.toPath).asScala.toList) else None
    (runtime.asScala.toMap, result.getTaskState, analysed)
  }

  @Test
  def analysesTheFilesThePullRequestChanges(): Unit = {
    // With a page size of 2, the three changed files arrive over two pages, and all three must
    // still appear.
    bitbucket.setMaxPageSize(2)
    bitbucket.addPullRequest("PROJ", "app", 7, "feature/login", "src/Login.java", "lib/src/Util.java", "README.md")
    val (runtime, state, analysed) = run(Some("feature/login"), IncrementalModeFailTaskField)
    // SonarDiffFiles keeps repository-relative paths in the order they were added. The inclusions
    // rewrite lib/src/Util.java to src/Util.java and leave the two root files as they are.
    assertEquals(Some("src/Login.java,lib/src/Util.java,README.md"), runtime.get(SonarDiffFiles))
    assertEquals(TaskState.SUCCESS, state)
    // each path relative to its module
    assertEquals(List("-Dsonar.inclusions=src/Login.java,src/Util.java,README.md"), analysed.get.filter(_.contains("inclusions")))
    // a pull request build names its pull request, which need not be open
    bitbucket.addPullRequest("PROJ", "app", 8, "feature/pay", "pay.js").state = "DECLINED"
    // repository.pr.key selects pull request 8 directly, even though it is declined.
    assertEquals(Some("pay.js"), run(Some("feature/pay"), IncrementalModeFailTaskField, Map("repository.pr.key" -> "8"))._1.get(SonarDiffFiles))
  }

  @Test
  def withoutPullRequestTheTaskSettingDecides(): Unit = {
    // RunFullAnalysis stores an empty diff list and the scanner runs without any inclusions
    // argument. Skip sets SonarNoPullRequest and succeeds without scanning. Fail stores a
    // RuntimeProviderError and ends in ERROR, also without scanning.
    val (full, fullState, fullArgs) = run(Some("feature/none"), IncrementalModeRunFullAnalysisField)
    assertEquals((Some(""), TaskState.SUCCESS, Nil), (full.get(SonarDiffFiles), fullState, fullArgs.get.filter(_.contains("inclusions"))))
    val (skip, skipState, skipArgs) = run(Some("feature/none"), IncrementalModeSkipTaskField)
    assertEquals((true, TaskState.SUCCESS, None), (skip.contains(SonarNoPullRequest), skipState, skipArgs))
    val (fail, failState, failArgs) = run(Some("feature/none"), IncrementalModeFailTaskField)
    assertEquals((true, TaskState.ERROR, None), (fail(RuntimeProviderError).startsWith("No pull requests found"), failState, failArgs))
  }

  @Test
  def needsAMatchingBranchAndARepository(): Unit = {
    // main does not match feature/.*, so no diff files and no error are stored, and the scanner
    // runs a full analysis.
    val (other, otherState, otherArgs) = run(Some("main"), IncrementalModeFailTaskField)
    assertEquals((None, None, TaskState.SUCCESS, true),
      (other.get(SonarDiffFiles), other.get(RuntimeProviderError), otherState, otherArgs.isDefined))
    // Without repository variables the provider reports an error even when the fallback is
    // RunFullAnalysis, and the scanner never runs.
    val (none, noneState, noneArgs) = run(None, IncrementalModeRunFullAnalysisField)
    assertEquals((Some("Incremental mode not possible without a repository added to the plan."), TaskState.ERROR, None),
      (none.get(RuntimeProviderError), noneState, noneArgs))
  }
}
