/*
 * Test fixture for running a task against a running SonarQubeStandIn. It stores server
 * configurations through the DAO, computes runtime data with a fresh SonarRuntimeTaskDataProvider,
 * and builds TaskContexts over one temporary working directory. The logger, build result and build
 * context are single instances, so logs, custom build data and analyses accumulate across every
 * task run on the same TaskRun, and tests read them back afterwards. close stops the server and
 * deletes the directory.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import ch.callavan.bamboo.sonar4bamboo.config.{SonarServer, SonarServerConfigDaoImpl, SonarServerEntity}
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarClientImpl
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.bamboo.build.logger.BuildLogger
import com.atlassian.bamboo.configuration.ConfigurationMap
import com.atlassian.bamboo.process.ProcessService
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.task.{TaskContext, TaskDefinition}
import com.atlassian.bamboo.v2.build.agent.capability.{CapabilityContext, CapabilityImpl, CapabilitySet}
import com.atlassian.bamboo.v2.build.{BuildContext, CurrentBuildResult}
import com.atlassian.bamboo.variable.{CustomVariableContext, VariableDefinitionManager}
import standin.sonarqube.SonarQubeStandIn

import java.io.File
import java.nio.file.Files
import scala.jdk.CollectionConverters._

/** A SonarQube stand-in with the account ci/s3cret, its server configuration in the DAO, a working
 * directory and the means to run a task there with the scanner stand-ins of stubs/standin/scanner/home. */
class TaskRun extends AutoCloseable {
  /**
   * The server starts during construction. Everything created below can reach it through
   * sonar.getUrl.
   */
  val sonar: SonarQubeStandIn = new SonarQubeStandIn().start()
  sonar.addUser("ci", "s3cret")
  val displayUrl: String = sonar.getUrl.replace("localhost", "127.0.0.1")
  val encryption = new EncryptionService
  /**
   * The same EncryptionService instance goes to the DAO and to every provider built in runtime.
   */
  val dao = new SonarServerConfigDaoImpl(new ActiveObjects(), encryption)
  val variables = new CustomVariableContext
  val processService = new ProcessService
  val home: String = new File("stubs/standin/scanner/home").getAbsolutePath
  val workDir: File = Files.createTempDirectory("sonar-task").toFile
  val logger = new BuildLogger
  val buildResult = new CurrentBuildResult
  val buildContext = new BuildContext("PROJ-PLAN-JOB1", "Plan", buildResult)

  /**
   * Each call stores a new configuration row with this account and the given breakBuild and shared
   * flags. Tests put the returned entity's ID into ChosenSonarConfigIdField.
   */
  def server(breakBuild: Boolean = true, shared: Boolean = true): SonarServerEntity = dao.create(SonarServer("SonarQube",
    sonar.getUrl, displayUrl, breakBuild, true, shared, false, "", "", "", "ci", "s3cret", null, null, null, "COMMUNITY_EDITION"))

  /** The runtime values of the runtime provider for a task of this configuration (not incremental). */
  def runtime(config: Map[String, String]): Map[String, String] =
    // The incremental analysis argument is null, so configurations with incremental mode are not
    // supported here.
    new SonarRuntimeTaskDataProvider(dao, new SonarClientImpl, new VariableDefinitionManager, encryption, null, variables)
      .populateRuntimeTaskData(new TaskDefinition(1, "sonar.task", config.asJava), buildContext).asScala.toMap

  /**
   * Every key maps to home as its path. With no keys, the context holds no capabilities.
   */
  def capabilities(keys: String*): CapabilityContext = {
    val set = new CapabilitySet
    keys.foreach(k => set.addCapability(new CapabilityImpl(k, home)))
    new CapabilityContext(set)
  }

  /**
   * The plugin key matters to decorators registered under it, as with "maven3.task". The working
   * and root directories are both workDir.
   */
  def context(config: Map[String, String], runtime: Map[String, String], pluginKey: String = "sonar.task"): TaskContext =
    new TaskContext(1, pluginKey, new ConfigurationMap(config.asJava), logger, workDir, workDir, runtime.asJava, buildContext)

  /**
   * Creates any missing parent directories first. The default content "x" only makes the file
   * non-empty.
   */
  def file(path: String, text: String = "x"): Unit = {
    val f = new File(workDir, path)
    f.getParentFile.mkdirs()
    Files.writeString(f.toPath, text)
  }

  def log: String = logger.getBuildLog.asScala.map(_.getUnstyledLog).mkString("\n")

  def errors: String = logger.getErrorLog.asScala.map(_.getUnstyledLog).mkString("\n")

  /** The parameters and files of the analyses of a project, in upload order. */
  def analyses(key: String): Seq[SonarQubeStandIn.Analysis] = sonar.project(key).analyses.asScala.toSeq

  /**
   * Reverse path order deletes files before the directories that contain them.
   */
  override def close(): Unit = {
    sonar.close()
    Files.walk(workDir.toPath).sorted(java.util.Comparator.reverseOrder()).forEach(Files.delete)
  }
}
