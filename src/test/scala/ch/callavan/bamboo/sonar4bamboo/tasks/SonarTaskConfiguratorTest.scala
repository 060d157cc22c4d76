/*
 * Checks validation and requirement calculation for the ten task configurators, each built from
 * the same eight collaborators. The errors helper flattens an ErrorCollection into a map from
 * field to comma-joined messages. The TextProvider returns message keys unchanged, so each
 * expected value is a key, and an empty map means the parameters passed validation.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarConstants.FromBuildContext
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.tasks.dotnet.{DotNetBeginAnalysisConfigurator, DotNetEndAnalysisConfigurator}
import ch.callavan.bamboo.sonar4bamboo.tasks.gradle.GradleTaskConfigurator
import ch.callavan.bamboo.sonar4bamboo.tasks.maven.{Maven2TaskConfigurator, Maven3TaskConfigurator}
import ch.callavan.bamboo.sonar4bamboo.tasks.msbuild.{MsBuildBeginAnalysisConfigurator, MsBuildConfigurator, MsBuildEndAnalysisConfigurator}
import ch.callavan.bamboo.sonar4bamboo.tasks.runner.SonarRunnerTaskConfigurator
import ch.callavan.bamboo.sonar4bamboo.tasks.scanner.SonarScannerTaskConfigurator
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.collections.ActionParametersMap
import com.atlassian.bamboo.task.{TaskConfiguratorHelper, TaskDefinition}
import com.atlassian.bamboo.utils.error.ErrorCollection
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.struts.TextProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.util.Using

class SonarTaskConfiguratorTest {

  /**
   * Returning the key unchanged keeps the assertions independent of any translated text.
   */
  private val texts = new TextProvider {
    def getText(key: String): String = key
    def getText(key: String, args: Array[String]): String = key
  }

  private def configurators(run: TaskRun) = {
    // run.capabilities() without keys gives an empty capability set. The tuple order must match
    // the constructor parameter order of every configurator.
    val args = (texts, new UIConfigSupport(run.capabilities()), new TaskConfiguratorHelper, run.dao, new ApplicationLinkService,
      new ImpersonationService, new ApplicationProperties("http://localhost:8085", "9.6"), new VariableDefinitionManager)
    // Each constructor becomes an eight-argument function, and tupled lets it take the shared args
    // tuple.
    Map[String, SonarTaskConfigurator](
      "scanner" -> (new SonarScannerTaskConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "runner" -> (new SonarRunnerTaskConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "maven2" -> (new Maven2TaskConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "maven3" -> (new Maven3TaskConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "gradle" -> (new GradleTaskConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "msbuild" -> (new MsBuildConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "msbuildBegin" -> (new MsBuildBeginAnalysisConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "msbuildEnd" -> (new MsBuildEndAnalysisConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "dotnetBegin" -> (new DotNetBeginAnalysisConfigurator(_, _, _, _, _, _, _, _)).tupled(args),
      "dotnetEnd" -> (new DotNetEndAnalysisConfigurator(_, _, _, _, _, _, _, _)).tupled(args))
  }

  /**
   * Only the parameters given here reach validate, and every other field is absent.
   */
  private def errors(c: SonarTaskConfigurator, params: (String, String)*): Map[String, String] = {
    val errors = new ErrorCollection
    c.validate(new ActionParametersMap(params.toMap.asJava), errors)
    errors.getErrors.asScala.map { case (k, v) => k -> v.asScala.mkString(",") }.toMap
  }

  @Test
  def validateNamesTheMissingFields(): Unit = Using.resource(new TaskRun) { run =>
    val c = configurators(run)
    val shared = ChosenSonarConfigIdField -> run.server().getID.toString
    val own = ChosenSonarConfigIdField -> run.server(shared = false).getID.toString
    // A missing ID and an ID unknown to the DAO, such as 999, both produce this same error.
    val noServer = ChosenSonarConfigIdField -> "sonar4bamboo.taskconfig.server.missing.error"
    assertEquals(Map(noServer), errors(c("scanner")))
    assertEquals(Map(noServer), errors(c("scanner"), ChosenSonarConfigIdField -> "999"))
    // Choosing the server from the build context needs no server ID.
    assertEquals(Map(), errors(c("runner"), SonarServerSelectionField -> FromBuildContext))
    // A server that is not shared requires a plan token. Supplying one, as on the next line,
    // clears the error.
    assertEquals(Map(SonarPlanTokenField -> "sonar4bamboo.taskconfig.plantoken.required.error"), errors(c("maven3"), own))
    assertEquals(Map(), errors(c("maven3"), own, SonarPlanTokenField -> "squ_1"))
    // "feature/(.*" has an unclosed group, so it fails as a regular expression. The missing Bamboo
    // user name is reported alongside it in the same call.
    assertEquals(Map(IncrementalModeGitBranchPatternField -> "sonar4bamboo.taskconfig.incremental.pattern.error",
      BambooUserNameField -> "sonar4bamboo.taskconfig.incremental.user.error"),
      errors(c("gradle"), shared, IncrementalModeField -> "true", IncrementalModeGitBranchPatternField -> "feature/(.*"))

    // A project key of a single space counts as missing for msbuildBegin and msbuild. msbuildEnd
    // needs neither field. dotnetBegin needs both the key and the DLL, and dotnetEnd needs only
    // the DLL, where an empty string also counts as missing.
    val key = SonarProjectKeyField -> "sonar4bamboo.taskconfig.msbuild.projectkey.missing.error"
    val dll = MsBuilDllField -> "sonar4bamboo.taskconfig.dotnet.msbuilddll.missing.error"
    assertEquals(Map(key), errors(c("msbuildBegin"), shared, SonarProjectKeyField -> " "))
    assertEquals(Map(key), errors(c("msbuild"), shared, SonarProjectKeyField -> " "))
    assertEquals(Map(key), errors(c("msbuild"), shared))
    assertEquals(Map(), errors(c("msbuildEnd"), shared))
    assertEquals(Map(key, dll), errors(c("dotnetBegin"), shared))
    assertEquals(Map(dll), errors(c("dotnetEnd"), shared, MsBuilDllField -> ""))
  }

  @Test
  def requirementsNameTheExecutableAndTheConfiguredJdk(): Unit = Using.resource(new TaskRun) { run =>
    // The same label and JDK go to every configurator, so the requirement sets below differ only
    // in executable key and JDK.
    val config = Map(ExecutableLabelField -> "L", BuildJdkField -> "JDK 17")
    val requirements = configurators(run).map { case (name, c) =>
      name -> c.calculateRequirements(new TaskDefinition(1, "t", config.asJava)).asScala.map(_.getKey).toSet
    }
    // For example, maven3 yields "system.builder.mvn3.L" and "system.jdk.JDK 17". runner, maven2,
    // msbuild, msbuildBegin and dotnetBegin carry no JDK requirement.
    def withJdk(key: String) = Set(s"$key.L", "system.jdk.JDK 17")
    assertEquals(Map(
      "scanner" -> withJdk("system.builder.sos"), "runner" -> Set("system.builder.sor.L"),
      "maven2" -> Set("system.builder.mvn2.L"), "maven3" -> withJdk("system.builder.mvn3"),
      "gradle" -> withJdk("system.builder.gradle"), "msbuild" -> Set("system.builder.msbuild.L"),
      "msbuildBegin" -> Set("system.builder.msbuild.L"), "msbuildEnd" -> withJdk("system.builder.msbuild"),
      "dotnetBegin" -> Set("system.builder.dotnet.L"), "dotnetEnd" -> withJdk("system.builder.dotnet")), requirements)
    // With an empty configuration, maven3 falls back to the label "Maven 3" and adds no JDK
    // requirement.
    assertEquals(Set("system.builder.mvn3.Maven 3"), configurators(run)("maven3")
      .calculateRequirements(new TaskDefinition(1, "t", java.util.Map.of())).asScala.map(_.getKey).toSet)
  }
}
