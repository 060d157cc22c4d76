/*
 * Spring Java configuration for the Bamboo plugin that imports host services from OSGi as beans
 * and builds the plugin's own objects on top of them: license checks, Sonar server settings,
 * Bitbucket pull request support, telemetry and lifecycle handling. Because the class is a proxied
 * @Configuration, a call from one @Bean method to another returns the container's singleton rather
 * than a fresh object. The chain hostPlatform, then telemetryContext, then lifecycleHandler and
 * icqForBambooTelemetry therefore yields one instance at each step, and so does
 * licenseValidationService. Spring orders creation by these dependencies, so the methods can
 * appear in any order. The only object this class publishes back to OSGi is the lifecycle handler.
 */
package ch.callavan.bamboo.sonar4bamboo.spring

import ch.callavan.atlassian.dc.{AbuseDetection, AppKeyProvider, LicenseChecker}
import ch.callavan.atlassian.dc.reflection.Invoker
import ch.callavan.atlassian.dc.telemetry.HostProductTelemetryContext
import ch.callavan.bamboo.sonar4bamboo.{IncludeBambooKeyProvider, PluginLifecycleHandler}
import ch.callavan.bamboo.sonar4bamboo.bitbucket.{BitbucketHelper, PullRequestService}
import ch.callavan.bamboo.sonar4bamboo.config.{SonarServerConfigDao, SonarServerConfigDaoImpl}
import ch.callavan.bamboo.sonar4bamboo.sonar.{IncrementalAnalysis, SonarClient, SonarClientImpl}
import ch.callavan.bamboo.sonar4bamboo.telemetry.events.TelemetryEvents
import ch.callavan.platform.{AtlassianBasePlatform, HostPlatform}
import ch.callavan.telemetry.TelemetryContext
import ch.callavan.utils.ee.ServletWrapperService
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.admin.configuration.AdministrationConfigurationService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.plan.PlanManager
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.task.TaskConfiguratorHelper
import com.atlassian.bamboo.variable.{CustomVariableContext, VariableDefinitionManager}
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.cache.CacheFactory
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugins.osgi.javaconfig.conditions.product.BambooOnly
import com.atlassian.plugins.osgi.javaconfig.{ExportOptions, OsgiServices}
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.sal.api.auth.LoginUriProvider
import com.atlassian.sal.api.websudo.WebSudoManager
import com.atlassian.sal.api.license.LicenseHandler
import com.atlassian.sal.api.lifecycle.LifecycleAware
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import com.atlassian.struts.TextProvider
import com.atlassian.upm.api.license.{HostLicenseInformation, PluginLicenseEventRegistry, PluginLicenseManager}
import de.communardo.shared.{InternalLicenseAbuseDetectionService, InternalLicenseListener, LicenseStateRepository}
import org.osgi.framework.ServiceRegistration
import org.springframework.beans.factory.FactoryBean
import org.springframework.context.annotation.{Bean, Conditional, Configuration => ConfigurationAnnotation}

/**
 * The BambooOnly condition registers every bean below only when the host product is Bamboo.
 */
@ConfigurationAnnotation
@Conditional(Array(classOf[BambooOnly]))
class SpringBambooServerConfig {

  /**
   * Spring names each bean after its method, so pluginAccessor and the others can be injected by
   * that name as well as by type.
   */
  @Bean
  def pluginAccessor: PluginAccessor =
    // Each import binds a host-provided OSGi service as a bean. The plugin supplies none of these
    // implementations.
    OsgiServices.importOsgiService(classOf[PluginAccessor])

  @Bean
  def applicationProperties: ApplicationProperties =
    OsgiServices.importOsgiService(classOf[ApplicationProperties])

  @Bean
  def activeObjects: ActiveObjects =
    OsgiServices.importOsgiService(classOf[ActiveObjects])

  @Bean
  def uiConfig: UIConfigSupport =
    OsgiServices.importOsgiService(classOf[UIConfigSupport])

  @Bean
  def applicationLinkService: ApplicationLinkService =
    OsgiServices.importOsgiService(classOf[ApplicationLinkService])

  @Bean
  def impersonationService: ImpersonationService =
    OsgiServices.importOsgiService(classOf[ImpersonationService])

  /**
   * Besides being a bean, this factory backs the LicenseStateRepository created inside
   * licenseValidationService.
   */
  @Bean
  def pluginSettingsFactory: PluginSettingsFactory =
    OsgiServices.importOsgiService(classOf[PluginSettingsFactory])

  @Bean
  def licenseHandler: LicenseHandler =
    OsgiServices.importOsgiService(classOf[LicenseHandler])

  /**
   * Shared by licenseValidationService, internalLicenseListener and licenseChecker, which all
   * receive this one imported instance through the proxy.
   */
  @Bean
  def pluginLicenseManager: PluginLicenseManager =
    OsgiServices.importOsgiService(classOf[PluginLicenseManager])

  @Bean
  def pluginLicenseEventRegistry: PluginLicenseEventRegistry =
    // Passed only to internalLicenseListener, which gets license change events from this registry.
    OsgiServices.importOsgiService(classOf[PluginLicenseEventRegistry])

  /**
   * The LicenseStateRepository is created inline and is not a bean, so only this service holds it
   * and other beans cannot inject it.
   */
  @Bean
  def licenseValidationService: InternalLicenseAbuseDetectionService = new InternalLicenseAbuseDetectionService(
    pluginLicenseManager,
    licenseHandler,
    new LicenseStateRepository(pluginSettingsFactory)
  )

  /**
   * This listener and licenseChecker receive the same InternalLicenseAbuseDetectionService
   * instance, not two separate copies.
   */
  @Bean
  def internalLicenseListener: InternalLicenseListener = new InternalLicenseListener(
    pluginLicenseEventRegistry,
    pluginLicenseManager,
    licenseValidationService
  )

  /**
   * Passed to sonarServerConfigDao, so stored Sonar server settings go through the host's
   * encryption service.
   */
  @Bean
  def encryptionService: EncryptionService =
    OsgiServices.importOsgiService(classOf[EncryptionService])

  @Bean
  def cacheFactory: CacheFactory =
    OsgiServices.importOsgiService(classOf[CacheFactory])

  /**
   * Passed to hostPlatform along with the application properties and plugin accessor.
   */
  @Bean
  def hostLicenseInformation: HostLicenseInformation =
    OsgiServices.importOsgiService(classOf[HostLicenseInformation])

  @Bean
  def administrationConfigurationService: AdministrationConfigurationService =
    OsgiServices.importOsgiService(classOf[AdministrationConfigurationService])

  @Bean
  def variableDefinitionManager: VariableDefinitionManager =
    OsgiServices.importOsgiService(classOf[VariableDefinitionManager])

  @Bean
  def textProvider: TextProvider =
    OsgiServices.importOsgiService(classOf[TextProvider])

  @Bean
  def taskConfigurationHelper: TaskConfiguratorHelper =
    OsgiServices.importOsgiService(classOf[TaskConfiguratorHelper])

  @Bean
  def planManager: PlanManager =
    OsgiServices.importOsgiService(classOf[PlanManager])

  @Bean
  def resultsSummaryManager: ResultsSummaryManager =
    OsgiServices.importOsgiService(classOf[ResultsSummaryManager])

  /**
   * The DAO persists through ActiveObjects and receives the host EncryptionService.
   */
  @Bean
  def sonarServerConfigDao(): SonarServerConfigDao = new SonarServerConfigDaoImpl(
    activeObjects,
    encryptionService
  )

  /**
   * SonarClientImpl takes no constructor arguments, so this bean depends on no other bean here.
   */
  @Bean
  def sonarClient(): SonarClient = new SonarClientImpl

  @Bean
  def bitbucketHelper(): BitbucketHelper =
    // Each argument is an imported host bean, so the helper works through the host's application
    // links and impersonation instead of holding its own credentials.
    new BitbucketHelper(impersonationService, applicationLinkService, applicationProperties)

  /**
   * This class defines no CustomVariableContext. Spring resolves the parameter from the container,
   * where SpringCoreConfig supplies it.
   */
  @Bean
  def pullRequestService(customVariableContext: CustomVariableContext): PullRequestService = new PullRequestService(
    customVariableContext,
    bitbucketHelper()
  )

  /**
   * The bitbucketHelper() and pullRequestService(...) calls resolve through the configuration
   * proxy. IncrementalAnalysis therefore shares the singleton helper and service.
   */
  @Bean
  def incrementalAnalysisSupport(customVariableContext: CustomVariableContext): IncrementalAnalysis =
    // The CustomVariableContext passed in here is also forwarded to pullRequestService, so the
    // analysis and its pull request service read the same variable context.
    new IncrementalAnalysis(
      customVariableContext,
      bitbucketHelper(),
      pullRequestService(customVariableContext)
    )

  /**
   * IncludeBambooKeyProvider is the AppKeyProvider that hostPlatform receives. Replacing this bean
   * changes the key used by every telemetry bean built on that platform.
   */
  @Bean
  def appKeyProvider(): AppKeyProvider = new IncludeBambooKeyProvider

  /**
   * Combines the key provider with three imported host services. It is the root of the telemetry
   * chain, so a failure here also stops telemetryContext, lifecycleHandler and
   * icqForBambooTelemetry from being created.
   */
  @Bean
  def hostPlatform(): HostPlatform = new AtlassianBasePlatform(
    appKeyProvider(),
    applicationProperties,
    pluginAccessor,
    hostLicenseInformation
  )

  /**
   * One telemetry context is built on hostPlatform and shared by lifecycleHandler and
   * icqForBambooTelemetry.
   */
  @Bean
  def telemetryContext(): TelemetryContext = new HostProductTelemetryContext(hostPlatform())

  /**
   * The same instance is exported below as a LifecycleAware OSGi service.
   */
  @Bean
  def lifecycleHandler(): PluginLifecycleHandler = new PluginLifecycleHandler(telemetryContext())

  /**
   * Built on the shared telemetryContext, so its events carry the same platform and key data as
   * those from the lifecycle handler.
   */
  @Bean
  def icqForBambooTelemetry(): TelemetryEvents = new TelemetryEvents(telemetryContext())

  /**
   * SAL notifies only LifecycleAware instances published as OSGi services. The exported object is
   * the same singleton returned by lifecycleHandler().
   */
  @Bean
  def pluginLifecycleHandlerOsgiService: FactoryBean[ServiceRegistration[_]] =
    // exportOsgiService returns a FactoryBean that registers the handler under the LifecycleAware
    // interface only, so OSGi consumers see it by that type and not as PluginLifecycleHandler.
    OsgiServices.exportOsgiService(
      lifecycleHandler(),
      ExportOptions.as(classOf[LifecycleAware])
    )

  /**
   * Imported for servletWrapperService, which receives it through Invoker.tagged.
   */
  @Bean
  def webSudoManager: WebSudoManager =
    OsgiServices.importOsgiService(classOf[WebSudoManager])

  /**
   * Also taken by servletWrapperService as its first constructor argument.
   */
  @Bean
  def loginUriProvider: LoginUriProvider =
    OsgiServices.importOsgiService(classOf[LoginUriProvider])

  /** Taken by the WebSudo servlet, which the descriptor registers on the Jakarta servlet API. */
  @Bean
  def servletWrapperService: ServletWrapperService.Simple =
    // webSudoManager is passed through Invoker.tagged, not directly, while loginUriProvider is
    // passed unchanged.
    new ServletWrapperService.SimpleJakarta(loginUriProvider, Invoker.tagged(webSudoManager))

  /**
   * Reuses the singleton licenseValidationService that internalLicenseListener also holds.
   */
  @Bean
  def licenseChecker: LicenseChecker =
    // The validation service goes through AbuseDetection.create before it reaches the checker,
    // which also gets pluginLicenseManager directly.
    new LicenseChecker(pluginLicenseManager, AbuseDetection.create(licenseValidationService))
}
