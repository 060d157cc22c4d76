package ch.callavan.bamboo.sonar4bamboo.tasks.maven.decorators

import java.io.File
import java.util.List

import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager
import com.atlassian.bamboo.builder.maven.Maven2CapabilityConfigurationHelper
import com.atlassian.bamboo.maven.utils.MavenHelper.addPropertyToCommand
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator
import com.atlassian.bamboo.utils.SystemProperty
import com.atlassian.bamboo.v2.build.agent.ExecutableBuildAgent
import com.atlassian.bamboo.v2.build.agent.capability.{AgentContext, CapabilityConfigurationManager}
import com.google.common.collect.Lists
import org.apache.commons.lang.BooleanUtils
import scala.jdk.CollectionConverters._

/**
 * Scala re-implementation of `AbstractIsolatedRepositoryDecorator`.
 *
 * This class isolates the Maven local repository by setting it to point to
 * [application home] + /.m2/AGENT-[agent id]/repository,
 * if `useLocalRepositoryIsolation` is set in the build config or in the Maven
 * capability, unless
 *  - there is no build agent, or
 *  - the system property `maven.repo.local` is set, or
 *  - `-Dmaven.repo.local` is set at the effective Maven command line
 *
 */
class AbstractIsolatedRepositoryDecorator(agentContext: AgentContext,
                                          buildDirectoryManager: BuildDirectoryManager,
                                          capabilityConfigurationManager: CapabilityConfigurationManager,
                                          capabilityPrefix: String)
  extends TaskProcessCommandDecorator {

  val LocalRepositoryPropertyName = "maven.repo.local"
  /**
   * Requires a non-empty value, so a bare "-Dmaven.repo.local=" does not count as set and
   * isolation can still apply.
   */
  val LocalRepositoryPropertyPattern = "^-D" + LocalRepositoryPropertyName + "=.+"
  val SANDBOXED_ENVIRONMENT_PROPERTY = new SystemProperty(false, LocalRepositoryPropertyName)

  override def decorate(taskContext: TaskContext, command: List[String]): List[String] = {
    val buildAgent = agentContext.getBuildAgent

    // On these early exits the caller's own list is returned, not a copy.
    if (buildAgent == null || SANDBOXED_ENVIRONMENT_PROPERTY.exists()
      // in case the property is already explicitly set,
      // don't override it
      || command.asScala.exists(_.matches(LocalRepositoryPropertyPattern))) {
      return command
    }

    // Decorates a copy so the caller's list is never changed by the added property.
    val decoratedCommand = Lists.newArrayList(command)

    val executableLabel = taskContext.getConfigurationMap.get("label")
    // E.g. prefix "system.builder.mvn2" and label "Maven 2" give "system.builder.mvn2.Maven 2".
    val capabilityKey = capabilityPrefix + "." + executableLabel
    val configurationHelper = new Maven2CapabilityConfigurationHelper(capabilityConfigurationManager.getConfiguration(capabilityKey))
    // A missing or unrecognised value gives false, leaving the capability setting to decide.
    val isLocalRepositoryIsolationUsed = BooleanUtils.toBoolean(taskContext.getConfigurationMap.get("useLocalRepositoryIsolation"))

    if (configurationHelper.isUseLocalRepositoryIsolation || isLocalRepositoryIsolationUsed) {
      val localRepositoryPath = buildLocalRepositoryPath(buildAgent)
      addPropertyToCommand(decoratedCommand, LocalRepositoryPropertyName, localRepositoryPath)
    }

    decoratedCommand
  }

  private def buildLocalRepositoryPath(buildAgent: ExecutableBuildAgent): String = {
    // E.g. application home "/opt/bamboo" and agent id 42 give
    // "/opt/bamboo/.m2/AGENT-42/repository", so each agent has its own repository.
    buildDirectoryManager.getApplicationHome + File.separator + ".m2" + File.separator +
      "AGENT-" + buildAgent.getId + File.separator + "repository"
  }
}
