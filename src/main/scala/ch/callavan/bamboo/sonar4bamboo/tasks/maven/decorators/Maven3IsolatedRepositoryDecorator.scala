/*
 * Adds a `-Dmaven.repo.local` property to a Maven 3 command, so each build agent uses its own
 * local repository under the application home. `decorate` first checks three guards: a build agent
 * must be present, no `maven.repo.local` system property may exist, and the command must not
 * already carry the directive. If any guard fails, it returns the caller's list untouched through
 * `boundary`/`break`. Otherwise it works on a copy and adds the property only when isolation is
 * turned on in the Maven capability or in the task. `buildLocalRepositoryPath` supplies the
 * directory.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.maven.decorators

import java.io.File

import ch.callavan.bamboo.sonar4bamboo.Logging
import ch.callavan.bamboo.sonar4bamboo.tasks.maven.Maven3CapabilityHelper
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager
import com.atlassian.bamboo.builder.maven.Maven2CapabilityConfigurationHelper
import com.atlassian.bamboo.maven.utils.MavenHelper
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator
import com.atlassian.bamboo.task.TaskContext
import com.atlassian.bamboo.utils.SystemProperty
import com.atlassian.bamboo.v2.build.agent.capability.{AgentContext, CapabilityConfigurationManager}
import com.atlassian.bamboo.v2.build.agent.ExecutableBuildAgent
import org.apache.commons.lang.BooleanUtils

import scala.jdk.CollectionConverters._
import scala.util.boundary
import scala.util.boundary.break

/**
  * A [[TaskProcessCommandDecorator]] which decorates Maven 3 commands
  * with a Maven local repository directive pointing to an agent specific local repository.
  *
  * This can be used to isolate Maven builds on the same agent from each other.
  */
class Maven3IsolatedRepositoryDecorator(agentContext: AgentContext,
                                        buildDirectoryManager: BuildDirectoryManager,
                                        capabilityConfigurationManager: CapabilityConfigurationManager)
  extends TaskProcessCommandDecorator {

  val LocalRepositoryPropertyName = "maven.repo.local"
  /**
   * `String.matches` must match the whole argument, and `.+` needs at least one character after
   * the `=`. So `-Dmaven.repo.local=/tmp/r` counts as an existing directive, while a bare
   * `-Dmaven.repo.local=` does not.
   */
  val LocalRepositoryPropertyPattern = s"^-D${LocalRepositoryPropertyName}=.+"
  /**
   * When a system property with this name exists, `decorate` skips decoration and leaves the
   * command unchanged.
   */
  val SANDBOXED_ENVIRONMENT_PROPERTY = new SystemProperty(false, LocalRepositoryPropertyName)

  override def decorate(taskContext: TaskContext,
                        command: java.util.List[String]): java.util.List[String] = boundary {
    Logging.withTaskLogging(taskContext) {
      val buildAgent = agentContext.getBuildAgent

      if (Option(buildAgent).nonEmpty
        && !SANDBOXED_ENVIRONMENT_PROPERTY.exists()
        && !command.asScala.exists(part => part.matches(LocalRepositoryPropertyPattern))) {

        // Copying means `addPropertyToCommand` never mutates the caller's list. If the guards pass
        // but isolation is off, an unchanged copy is returned.
        val decoratedCommand = new java.util.ArrayList[String](command)

        // The task's `label` picks the capability configuration. For example, label `Maven 3`
        // gives the key `M3_CAPABILITY_PREFIX` + `.Maven 3`.
        val executableLabel = taskContext.getConfigurationMap.get("label")

        val configurationHelper = new Maven2CapabilityConfigurationHelper(
          capabilityConfigurationManager.getConfiguration(s"${Maven3CapabilityHelper.M3_CAPABILITY_PREFIX}.${executableLabel}")
        )

        // `BooleanUtils.toBoolean` yields true for `true`, `on` or `yes` in any case, and false
        // for a missing (null) or other value.
        val isUseLocalRepositoryIsolation = BooleanUtils.toBoolean(
          taskContext.getConfigurationMap.get("useLocalRepositoryIsolation"))

        // if the maven local repository isolation setting has been set in the Maven capability
        // or in this task, add the maven.repo.local directive to the Maven execution
        if (configurationHelper.isUseLocalRepositoryIsolation || isUseLocalRepositoryIsolation) {
          MavenHelper.addPropertyToCommand(decoratedCommand,
            LocalRepositoryPropertyName,
            buildLocalRepositoryPath(buildAgent))
        }

        decoratedCommand
      }
      else {
        // Ends `decorate` with the caller's own list, not a copy.
        break(command)
      }
    }
  }

  /**
   * Example: application home `/home/app` and agent id 42 give `/home/app/.m2/AGENT-42/repository`
   * with the POSIX separator.
   */
  private def buildLocalRepositoryPath(buildAgent: ExecutableBuildAgent) =
    List(buildDirectoryManager.getApplicationHome,
      ".m2",
      "AGENT-" + buildAgent.getId,
      "repository").mkString(File.separator)

}
