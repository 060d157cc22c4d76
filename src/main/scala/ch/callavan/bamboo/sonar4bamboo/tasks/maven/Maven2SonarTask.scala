package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import ch.callavan.bamboo.sonar4bamboo.sonar.SonarClient
import com.atlassian.bamboo.process.EnvironmentVariableAccessor
import com.atlassian.bamboo.process.ProcessService
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext
import com.atlassian.bamboo.variable.CustomVariableContext

/**
 * Builds Maven 2 projects with Sonar
 *
 */
class Maven2SonarTask(processService: ProcessService,
                      capabilityContext: CapabilityContext,
                      sonarClient: SonarClient,
                      environmentVariableAccessor: EnvironmentVariableAccessor,
                      customVariableContext: CustomVariableContext)
  extends AbstractMavenSonarTask(processService,
    capabilityContext,
    environmentVariableAccessor,
    new Maven2CapabilityHelper,
    customVariableContext)
