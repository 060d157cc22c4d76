package ch.callavan.bamboo.sonar4bamboo.tasks.maven.decorators

import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager
import com.atlassian.bamboo.v2.build.agent.capability.{CapabilityConfigurationManager, AgentContext}

/**
 * Adds the Sonar capability prefix to the `AbstractIsolatedRepositoryDecorator`
 * common class.
 *
 */
class Maven2IsolatedRepositoryDecorator(agentContext: AgentContext, buildDirectoryManager: BuildDirectoryManager, capabilityConfigurationManager: CapabilityConfigurationManager)
  extends AbstractIsolatedRepositoryDecorator(agentContext, buildDirectoryManager, capabilityConfigurationManager, "system.builder.mvn2")
