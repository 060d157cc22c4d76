/*
 * Exposes seven host services as Spring beans so other plugin components can have them injected,
 * each looked up from the OSGi registry by its interface class. The bean methods share no state
 * and never call one another, and Spring names each bean after its method.
 */
package ch.callavan.bamboo.sonar4bamboo.spring

import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.v2.build.agent.capability.{AgentContext, CapabilityConfigurationManager, CapabilityContext}
import com.atlassian.bamboo.variable.CustomVariableContext
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import org.springframework.context.annotation.{Bean, Configuration => ConfigurationAnnotation}

//noinspection TypeAnnotation
@ConfigurationAnnotation
class SpringCoreConfig {

  @Bean
  def processService: ProcessService =
    // The class passed in chooses which registered service is imported, and it matches the
    // method's return type, so the bean is injectable by that type.
    OsgiServices.importOsgiService(classOf[ProcessService])

  @Bean
  def capabilityContext: CapabilityContext =
    OsgiServices.importOsgiService(classOf[CapabilityContext])

  @Bean
  def environmentVariableAccessor: EnvironmentVariableAccessor =
    OsgiServices.importOsgiService(classOf[EnvironmentVariableAccessor])

  @Bean
  def customVariableContext: CustomVariableContext =
    OsgiServices.importOsgiService(classOf[CustomVariableContext])

  @Bean
  def agentContext: AgentContext =
    OsgiServices.importOsgiService(classOf[AgentContext])

  @Bean
  def buildDirectoryManager: BuildDirectoryManager =
    OsgiServices.importOsgiService(classOf[BuildDirectoryManager])

  @Bean
  def capabilityConfigurationManager: CapabilityConfigurationManager =
    OsgiServices.importOsgiService(classOf[CapabilityConfigurationManager])

}
