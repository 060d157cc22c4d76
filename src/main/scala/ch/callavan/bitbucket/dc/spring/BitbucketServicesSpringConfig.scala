/*
 * Exposes the host's Bitbucket, SAL, UPM, caching, scheduling, audit and plugin services to Spring
 * as beans, each fetched by type from OSGi. Plugin-level beans are then built on top of them. The
 * license beans share one plugin license manager and one validation service. The REST and servlet
 * beans pick javax or jakarta classes from the host build version. The impersonation bean combines
 * authentication, security and user services with the executor that the mixing configuration
 * supplies. Beans that nothing here consumes are still published, so other configurations and
 * components can inject them by type.
 */
package ch.callavan.bitbucket.dc.spring

import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.audit.api.AuditService
import com.atlassian.bitbucket.auth.AuthenticationContext
import com.atlassian.bitbucket.avatar.AvatarService
import com.atlassian.bitbucket.build.status.RepositoryBuildStatusService
import com.atlassian.bitbucket.cluster.ClusterService
import com.atlassian.bitbucket.codeinsights.report.InsightReportService
import com.atlassian.bitbucket.comment.CommentService
import com.atlassian.bitbucket.commit.CommitService
import com.atlassian.bitbucket.compare.CompareService
import com.atlassian.bitbucket.concurrent.{ConcurrencyService, LockService}
import com.atlassian.bitbucket.hook.repository.RepositoryHookService
import com.atlassian.bitbucket.i18n.I18nService
import com.atlassian.bitbucket.license.LicenseService
import com.atlassian.bitbucket.log.LoggingService
import com.atlassian.bitbucket.markup.MarkupService
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.bitbucket.permission.{PermissionAdminService, PermissionService, PermissionValidationService}
import com.atlassian.bitbucket.project.ProjectService
import com.atlassian.bitbucket.pull.PullRequestService
import com.atlassian.bitbucket.pull.reviewer.ReviewerGroupService
import com.atlassian.bitbucket.repository.ref.restriction.RefRestrictionService
import com.atlassian.bitbucket.repository.{RefService, RepositoryService}
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory
import com.atlassian.bitbucket.scm.git.command.GitCommandFactory
import com.atlassian.bitbucket.scm.git.GitWorkTreeBuilderFactory
import com.atlassian.bitbucket.scm.ScmService
import com.atlassian.bitbucket.server.{ApplicationPropertiesService, StorageService}
import com.atlassian.bitbucket.timezone.TimeZoneService
import com.atlassian.bitbucket.user.{SecurityService, UserAdminService, UserService}
import com.atlassian.cache.{CacheFactory, CacheManager}
import com.atlassian.plugin.PluginAccessor
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import com.atlassian.sal.api.auth.LoginUriProvider
import com.atlassian.sal.api.license.LicenseHandler
import com.atlassian.sal.api.message.I18nResolver
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import com.atlassian.sal.api.user.UserManager
import com.atlassian.sal.api.websudo.WebSudoManager
import com.atlassian.sal.api.xsrf.{XsrfTokenAccessor, XsrfTokenValidator}
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.scheduler.SchedulerService
import com.atlassian.soy.renderer.SoyTemplateRenderer
import com.atlassian.upm.api.license.{HostLicenseInformation, PluginLicenseEventRegistry, PluginLicenseManager}
import com.atlassian.webresource.api.assembler.PageBuilderService
import de.communardo.shared.{InternalLicenseAbuseDetectionService, InternalLicenseListener, LicenseStateRepository}

import java.util.concurrent.ScheduledExecutorService
import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.dc.reflection.Invoker
import ch.callavan.atlassian.dc.AbuseDetection
import ch.callavan.atlassian.dc.LicenseChecker
import ch.callavan.bitbucket.dc.HostProductInformation
import ch.callavan.bitbucket.dc.ImpersonificationService
import ch.callavan.bitbucket.dc.rest.RestPermissions
import ch.callavan.bitbucket.dc.servlets.ServletWrapperService
import ch.callavan.utils.ee.rs.{JakartaResponses, JavaxResponses, RestResponses}
import org.springframework.context.annotation.Bean

/**
 * Every bean here is imported from the host through OsgiServices, except the license, REST,
 * servlet and impersonation beans at the end, which are built from those imports. A configuration
 * mixing this in must supply executorService.
 */
trait BitbucketServicesSpringConfig extends Logging {

  /**
   * Abstract; the mixing configuration provides it, and it is handed to ImpersonificationService
   * below.
   */
  def executorService(): ScheduledExecutorService

  /**
   * Every import below follows one shape: the declared return type equals the class passed to
   * importOsgiService. Adding a host service therefore means one annotated method of this form,
   * and a mismatch between the two types would give a bean whose declared type differs from what
   * was fetched.
   */
  @Bean
  def activeObjects: ActiveObjects = OsgiServices.importOsgiService(classOf[ActiveObjects])

  @Bean
  def applicationLinkService: ApplicationLinkService =
    OsgiServices.importOsgiService(classOf[ApplicationLinkService])

  @Bean
  def applicationProperties: ApplicationProperties = OsgiServices.importOsgiService(classOf[ApplicationProperties])

  /**
   * Besides being injectable, this is the source of the host build version that useJakarta reads.
   * Both restResponses and servletWrapperService therefore depend on it, and replacing it changes
   * which flavour of classes those beans get.
   */
  @Bean
  def applicationPropertiesService: ApplicationPropertiesService =
    OsgiServices.importOsgiService(classOf[ApplicationPropertiesService])

  /**
   * One of the three host services, together with securityService and userService, that are passed
   * in this order to the ImpersonificationService at the end of the trait.
   */
  @Bean
  def authenticationContext: AuthenticationContext = OsgiServices.importOsgiService(classOf[AuthenticationContext])

  @Bean
  def auditService: AuditService = OsgiServices.importOsgiService(classOf[AuditService])

  @Bean
  def avatarService: AvatarService = OsgiServices.importOsgiService(classOf[AvatarService])

  @Bean
  def cacheFactory: CacheFactory = OsgiServices.importOsgiService(classOf[CacheFactory])

  @Bean
  def cacheManager: CacheManager = OsgiServices.importOsgiService(classOf[CacheManager])

  @Bean
  def clusterService: ClusterService = OsgiServices.importOsgiService(classOf[ClusterService])

  @Bean
  def commentService: CommentService = OsgiServices.importOsgiService(classOf[CommentService])

  @Bean
  def commitService: CommitService = OsgiServices.importOsgiService(classOf[CommitService])

  @Bean
  def concurrencyService: ConcurrencyService = OsgiServices.importOsgiService(classOf[ConcurrencyService])

  @Bean
  def compareService: CompareService = OsgiServices.importOsgiService(classOf[CompareService])

  @Bean
  def gitCommandBuilderFactory: GitCommandBuilderFactory = OsgiServices.importOsgiService(classOf[GitCommandBuilderFactory])

  @Bean
  def gitCommandFactory: GitCommandFactory = OsgiServices.importOsgiService(classOf[GitCommandFactory])

  @Bean
  def gitWorkTreeBuilderFactory: GitWorkTreeBuilderFactory = OsgiServices.importOsgiService(classOf[GitWorkTreeBuilderFactory])

  /**
   * Imports the same service type as licenseInformation further down, so two beans of type
   * HostLicenseInformation exist under different names.
   */
  @Bean
  def hostLicenseInformation: HostLicenseInformation = OsgiServices.importOsgiService(classOf[HostLicenseInformation])

  @Bean
  def i18nService: I18nService = OsgiServices.importOsgiService(classOf[I18nService])

  @Bean
  def i18nResolver: I18nResolver = OsgiServices.importOsgiService(classOf[I18nResolver])

  @Bean
  def insightReportService: InsightReportService = OsgiServices.importOsgiService(classOf[InsightReportService])

  /**
   * Consumed here only by licenseValidationService, as its second constructor argument after the
   * plugin license manager.
   */
  @Bean
  def licenseHandler: LicenseHandler = OsgiServices.importOsgiService(classOf[LicenseHandler])

  /**
   * Same service type as hostLicenseInformation; lookups by type see both beans.
   */
  @Bean
  def licenseInformation: HostLicenseInformation = OsgiServices.importOsgiService(classOf[HostLicenseInformation])

  @Bean
  def licenseService: LicenseService = OsgiServices.importOsgiService(classOf[LicenseService])

  @Bean
  def lockService: LockService = OsgiServices.importOsgiService(classOf[LockService])

  @Bean
  def loggingService: LoggingService = OsgiServices.importOsgiService(classOf[LoggingService])

  /**
   * Passed first and unchanged to whichever servlet wrapper servletWrapperService builds. Unlike
   * the web-sudo and XSRF services, it is not wrapped through Invoker.
   */
  @Bean
  def loginUriProvider: LoginUriProvider = OsgiServices.importOsgiService(classOf[LoginUriProvider])

  @Bean
  def markupService: MarkupService = OsgiServices.importOsgiService(classOf[MarkupService])

  /**
   * Passed unwrapped as the last argument of both servlet wrapper constructors.
   */
  @Bean
  def navBuilder: NavBuilder = OsgiServices.importOsgiService(classOf[NavBuilder])

  @Bean
  def pageBuilderService: PageBuilderService = OsgiServices.importOsgiService(classOf[PageBuilderService])

  @Bean
  def permissionAdminService: PermissionAdminService = OsgiServices.importOsgiService(classOf[PermissionAdminService])

  @Bean
  def permissionService: PermissionService = OsgiServices.importOsgiService(classOf[PermissionService])

  /**
   * The first argument of RestPermissions. Neither of the other two permission services is
   * consumed anywhere in this trait.
   */
  @Bean
  def permissionValidationService: PermissionValidationService = OsgiServices.importOsgiService(classOf[PermissionValidationService])

  @Bean
  def pluginAccessor: PluginAccessor = OsgiServices.importOsgiService(classOf[PluginAccessor])

  /**
   * Shared by three beans at the end: licenseChecker, internalLicenseListener and
   * licenseValidationService. A different instance here changes what all three see about the
   * plugin's license.
   */
  @Bean
  def pluginLicenseManager: PluginLicenseManager = OsgiServices.importOsgiService(classOf[PluginLicenseManager])

  /**
   * Used in this trait only by internalLicenseListener, which receives it ahead of the license
   * manager and validation service.
   */
  @Bean
  def pluginLicenseEventRegistry: PluginLicenseEventRegistry = OsgiServices.importOsgiService(classOf[PluginLicenseEventRegistry])

  /**
   * Besides being injectable, it backs the LicenseStateRepository that licenseValidationService
   * builds. That repository is created inline in that bean method and is not a bean of its own.
   */
  @Bean
  def pluginSettingsFactory: PluginSettingsFactory = OsgiServices.importOsgiService(classOf[PluginSettingsFactory])

  /**
   * With repositoryService, i18nService and permissionValidationService, one of the host inputs to
   * restPermissions.
   */
  @Bean
  def projectService: ProjectService = OsgiServices.importOsgiService(classOf[ProjectService])

  @Bean
  def pullRequestService: PullRequestService = OsgiServices.importOsgiService(classOf[PullRequestService])

  @Bean
  def reviewerGroupService: ReviewerGroupService = OsgiServices.importOsgiService(classOf[ReviewerGroupService])

  @Bean
  def refRestrictionService: RefRestrictionService = OsgiServices.importOsgiService(classOf[RefRestrictionService])

  @Bean
  def refService: RefService = OsgiServices.importOsgiService(classOf[RefService])

  @Bean
  def repositoryBuildStatusService: RepositoryBuildStatusService = OsgiServices.importOsgiService(classOf[RepositoryBuildStatusService])

  @Bean
  def repositoryHookService: RepositoryHookService = OsgiServices.importOsgiService(classOf[RepositoryHookService])

  /**
   * Passed to restPermissions between permissionValidationService and projectService; the
   * constructor order there is positional.
   */
  @Bean
  def repositoryService: RepositoryService = OsgiServices.importOsgiService(classOf[RepositoryService])

  @Bean
  def schedulerService: SchedulerService = OsgiServices.importOsgiService(classOf[SchedulerService])

  @Bean
  def scmService: ScmService = OsgiServices.importOsgiService(classOf[ScmService])

  /**
   * Second argument of ImpersonificationService, between authenticationContext and userService.
   */
  @Bean
  def securityService: SecurityService = OsgiServices.importOsgiService(classOf[SecurityService])

  @Bean
  def soyTemplateRenderer: SoyTemplateRenderer = OsgiServices.importOsgiService(classOf[SoyTemplateRenderer])

  @Bean
  def storageService: StorageService = OsgiServices.importOsgiService(classOf[StorageService])

  @Bean
  def timeZoneService: TimeZoneService = OsgiServices.importOsgiService(classOf[TimeZoneService])

  @Bean
  def userAdminService: UserAdminService = OsgiServices.importOsgiService(classOf[UserAdminService])

  @Bean
  def userManager: UserManager = OsgiServices.importOsgiService(classOf[UserManager])

  /**
   * Third argument of ImpersonificationService, just before the abstract executorService.
   */
  @Bean
  def userService: UserService = OsgiServices.importOsgiService(classOf[UserService])

  /**
   * Handed to the servlet wrapper only after Invoker.tagged wraps it, with its own type as the
   * type argument. The XSRF accessor and validator below are passed the same way.
   */
  @Bean
  def webSudoManager: WebSudoManager = OsgiServices.importOsgiService(classOf[WebSudoManager])

  /**
   * Wrapped with Invoker.tagged before it reaches the servlet wrapper, in the same way as
   * webSudoManager.
   */
  @Bean
  def xsrfTokenAccessor: XsrfTokenAccessor = OsgiServices.importOsgiService(classOf[XsrfTokenAccessor])

  /**
   * Like the accessor, wrapped through Invoker.tagged and given as the fourth servlet wrapper
   * argument in both branches.
   */
  @Bean
  def xsrfTokenValidator: XsrfTokenValidator = OsgiServices.importOsgiService(classOf[XsrfTokenValidator])

  /**
   * The checker and internalLicenseListener both take licenseValidationService, so they share the
   * state kept in LicenseStateRepository.
   */
  @Bean
  def licenseChecker: LicenseChecker = new LicenseChecker(pluginLicenseManager, AbuseDetection.create(licenseValidationService))

  /**
   * Built from the same plugin license manager and validation service as licenseChecker; changing
   * either bean affects both.
   */
  @Bean
  def internalLicenseListener: InternalLicenseListener = new InternalLicenseListener(pluginLicenseEventRegistry,
    pluginLicenseManager, licenseValidationService)

  /**
   * License state is persisted through pluginSettingsFactory via LicenseStateRepository, so it
   * outlives the bean instance.
   */
  @Bean
  def licenseValidationService: InternalLicenseAbuseDetectionService = new InternalLicenseAbuseDetectionService(
    pluginLicenseManager, licenseHandler, new LicenseStateRepository(pluginSettingsFactory)
  )

  /**
   * Takes restResponses so that REST error responses use the same javax or jakarta flavour as the
   * rest of the plugin.
   */
  @Bean
  def restPermissions = new RestPermissions(
    permissionValidationService,
    repositoryService,
    projectService,
    i18nService,
    restResponses
  )

  /**
   * Chosen once, when the bean is created, from the host version reported by
   * applicationPropertiesService.
   */
  @Bean
  def restResponses: RestResponses = if (useJakarta) JakartaResponses else JavaxResponses

  /**
   * Bitbucket 10 switched from `javax.*` to `jakarta.*`
   */
  def useJakarta: Boolean = {
    // True when the build is at least 10.0.0. For example, 10.0.0 or 10.1.2 selects the Jakarta
    // classes, while 9.4.5 selects Javax. This method is not a bean, so each caller repeats the
    // version lookup.
    HostProductInformation.atLeastBuildVersion(
      applicationPropertiesService,
      HostProductInformation.SemVer(10, 0, 0)
    )
  }

  /**
   * Both branches must receive the same collaborators in the same order. Only the wrapper class
   * differs, so a new argument has to be added to both.
   */
  @Bean
  def servletWrapperService: ServletWrapperService = {
    // This calls useJakarta again instead of reusing restResponses, so the servlet flavour and the
    // REST flavour each come from their own version check. They agree because both read the same
    // host build version.
    if (useJakarta)
      // Built when the host build is 10.0.0 or later. It gets the same five collaborators as the
      // Javax branch, in the same order.
      new ServletWrapperService.Jakarta(
        loginUriProvider,
        Invoker.tagged[WebSudoManager](webSudoManager),
        Invoker.tagged[XsrfTokenAccessor](xsrfTokenAccessor),
        Invoker.tagged[XsrfTokenValidator](xsrfTokenValidator),
        navBuilder
      )
    else
      // Reached whenever useJakarta returns false, for example on any 9.x host.
      new ServletWrapperService.Javax(
        loginUriProvider,
        Invoker.tagged[WebSudoManager](webSudoManager),
        Invoker.tagged[XsrfTokenAccessor](xsrfTokenAccessor),
        Invoker.tagged[XsrfTokenValidator](xsrfTokenValidator),
        navBuilder
      )
  }

  /**
   * Runs with the abstract executorService, so the mixing configuration decides which executor
   * carries the impersonated work.
   */
  @Bean
  def impersonification = new ImpersonificationService(
    authenticationContext, securityService, userService, executorService
  )

}
