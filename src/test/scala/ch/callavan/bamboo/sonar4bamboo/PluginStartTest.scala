/*
 * Starts the plug-in's Spring context against host services registered in OsgiServices. It then
 * checks that every bean and every class named in atlassian-plugin.xml can be built, that the one
 * exported LifecycleAware sends an AppStarted event, and that two web modules answer as expected.
 * A local HttpServer on a free loopback port receives the telemetry posts: start points the
 * telemetry URL at it and clears the test-mode property, and stop restores both. PER_CLASS gives
 * all tests one instance, so the non-static @BeforeAll and @AfterAll share the context, the
 * receiver and the queue.
 */
package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.telemetry.TelemetryContext
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.admin.configuration.AdministrationConfigurationService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.build.fileserver.BuildDirectoryManager
import com.atlassian.bamboo.plan.PlanManager
import com.atlassian.bamboo.process.{EnvironmentVariableAccessor, ProcessService}
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.task.TaskConfiguratorHelper
import com.atlassian.bamboo.v2.build.agent.ExecutableBuildAgent
import com.atlassian.bamboo.v2.build.agent.capability.{AgentContext, CapabilityConfigurationManager, CapabilityContext, CapabilitySet}
import com.atlassian.bamboo.variable.{CustomVariableContext, VariableDefinitionManager}
import com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport
import com.atlassian.cache.CacheFactory
import com.atlassian.plugin.{Plugin, PluginAccessor, PluginInformation}
import com.atlassian.plugins.osgi.javaconfig.OsgiServices
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.sal.api.auth.LoginUriProvider
import com.atlassian.sal.api.license.LicenseHandler
import com.atlassian.sal.api.lifecycle.LifecycleAware
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import com.atlassian.sal.api.websudo.WebSudoManager
import com.atlassian.struts.{ResourceBundleTextProvider, TextProvider}
import com.atlassian.upm.api.license.{HostLicenseInformation, PluginLicenseEventRegistry, PluginLicenseManager}
import com.sun.net.httpserver.HttpServer
import jakarta.servlet.FilterConfig
import jakarta.servlet.http.{HttpServletRequest, HttpServletResponse, HttpSession}
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.{assertEquals, fail}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.springframework.beans.factory.config.AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR
import org.springframework.context.support.ClassPathXmlApplicationContext

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import scala.io.Source
import scala.jdk.CollectionConverters._

/** The plug-in starts as its host loads it: Spring context, lifecycle, the modules of its descriptor. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PluginStartTest {

  /**
   * Hands request bodies from the server's handler thread to the test thread, where poll waits for
   * them.
   */
  private val events = new LinkedBlockingQueue[String]()
  /**
   * Port 0 binds a free port at creation, so the URL set in start can read it at once.
   */
  private val receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  private val descriptor = Source.fromResource("atlassian-plugin.xml").mkString
  /**
   * Saved before start clears the property, so stop can put the earlier value back; when it was
   * absent, it stays cleared.
   */
  private val testMode = Option(System.getProperty("callavan.testMode"))
  private var context: ClassPathXmlApplicationContext = _

  private def create[T](c: Class[T]): T =
    // Builds an instance by constructor autowiring from the context's beans without registering it
    // as a bean; false turns off the dependency check.
    context.getAutowireCapableBeanFactory.createBean(c, AUTOWIRE_CONSTRUCTOR, false).asInstanceOf[T]

  /**
   * Any call that the partial function does not match returns null. The args array is null for
   * no-argument methods, which Option turns into an empty Seq.
   */
  private def proxy[T](c: Class[T])(answer: PartialFunction[(String, Seq[AnyRef]), AnyRef]): T =
    java.lang.reflect.Proxy.newProxyInstance(c.getClassLoader, Array(c), (_, m, args) =>
      answer.applyOrElse((m.getName, Option(args).toSeq.flatten), _ => null)).asInstanceOf[T]

  @BeforeAll def start(): Unit = {
    receiver.createContext("/", exchange => {
      events.put(new String(exchange.getRequestBody.readAllBytes, UTF_8))
      // Length -1 sends 202 with no response body.
      exchange.sendResponseHeaders(202, -1)
      exchange.close()
    })
    receiver.start()
    System.clearProperty("callavan.testMode") // telemetry on, to the receiver of this test only
    System.setProperty("callavan.telemetry.url", s"http://localhost:${receiver.getAddress.getPort}/api/event")
    // The version "1.0" given here is the appVersion the first test expects in the event.
    val plugins = new PluginAccessor
    plugins.addPlugin(new Plugin(IncludeBambooKeyProvider.appKey, new PluginInformation("1.0")))
    val capabilities = new CapabilityContext(new CapabilitySet)
    Seq[AnyRef](plugins, new ApplicationProperties("http://localhost:8085", "10.2.0"), new ActiveObjects,
      new UIConfigSupport(capabilities), new ApplicationLinkService, new ImpersonationService, new PluginSettingsFactory,
      new LicenseHandler, new PluginLicenseManager, new PluginLicenseEventRegistry, new EncryptionService, new CacheFactory,
      new HostLicenseInformation(false), new AdministrationConfigurationService, new VariableDefinitionManager,
      new TaskConfiguratorHelper, new PlanManager, new ResultsSummaryManager, new WebSudoManager,
      new LoginUriProvider("http://localhost:8085"), new ProcessService, capabilities, new EnvironmentVariableAccessor,
      new CustomVariableContext, new AgentContext(new ExecutableBuildAgent(1)), new BuildDirectoryManager("target"),
      new CapabilityConfigurationManager
    ).foreach(service => OsgiServices.registerHostService(service.getClass.asInstanceOf[Class[AnyRef]], service))
    // Registered under the TextProvider interface, since keying by its runtime class would only
    // offer ResourceBundleTextProvider.
    OsgiServices.registerHostService(classOf[TextProvider], new ResourceBundleTextProvider("i18n/sonar4bamboo"))
    // Created last so that every host service is registered before any bean asks for one; it loads
    // every Spring XML under META-INF/spring on the classpath.
    context = new ClassPathXmlApplicationContext("classpath*:META-INF/spring/*.xml")
  }

  @AfterAll def stop(): Unit = {
    context.close()
    receiver.stop(0)
    OsgiServices.clear()
    System.clearProperty("callavan.telemetry.url")
    testMode.foreach(System.setProperty("callavan.testMode", _))
  }

  @Test def startsWithEveryBeanAndModuleAndSendsAppStarted(): Unit = {
    // Requesting each bean by name builds every bean, including lazy ones, so any wiring failure
    // shows up here.
    context.getBeanDefinitionNames.foreach(context.getBean(_))
    """ class="([^"]+)"""".r.findAllMatchIn(descriptor).foreach(m => create(Class.forName(m.group(1))))
    val exported = OsgiServices.getExportedServices(classOf[LifecycleAware]).asScala
    // Exactly one LifecycleAware is exported, and it is the context's PluginLifecycleHandler bean.
    assertEquals(Seq(context.getBean(classOf[PluginLifecycleHandler])), exported)
    TelemetryContext.lastSent.set(0)
    exported.foreach(_.asInstanceOf[LifecycleAware].onStart())
    // poll gives null when nothing arrives within ten seconds, which makes the JSON parse fail the
    // test.
    val event = new JSONObject(events.poll(10, TimeUnit.SECONDS))
    assertEquals("AppStarted", event.getString("name"))
    assertEquals("1.0", event.getJSONObject("props").getString("appVersion"))
  }

  @Test def webSudoServletAnswers200WithAWebSudoSessionAnd302Without(): Unit = {
    val servlet = create(classOf[WebSudoRequiredServletJakarta])
    def status(webSudo: Boolean): Int = {
      // The session answers only the websudo.active attribute, with TRUE.
      val session = proxy(classOf[HttpSession]) { case ("getAttribute", Seq("websudo.active")) => java.lang.Boolean.TRUE }
      val request = proxy(classOf[HttpServletRequest]) {
        case ("getMethod", _) => "GET"
        // Without web sudo, getSession falls through to null, so the request has no session.
        case ("getSession", _) if webSudo => session
      }
      var status = 0
      // The status is captured from setStatus, whose int argument arrives boxed as an Integer; a
      // status set any other way leaves 0.
      servlet.service(request, proxy(classOf[HttpServletResponse]) { case ("setStatus", Seq(s: Integer)) => status = s; null })
      status
    }
    assertEquals(200, status(webSudo = true))
    assertEquals(302, status(webSudo = false))
  }

  @Test def gettingStartedFilterRedirectsToItsDocumentationUrl(): Unit = {
    // Takes the documentationUrl init parameter from the descriptor; get throws if the descriptor
    // lacks it.
    val url = "<param-name>documentationUrl</param-name>\\s*<param-value>([^<]+)<".r.findFirstMatchIn(descriptor).get.group(1)
    val filter = create(classOf[GettingStartedServletFilterJakarta])
    filter.init(proxy(classOf[FilterConfig]) { case ("getInitParameter", Seq("documentationUrl")) => url })
    var location: String = null
    // The request answers nothing, and the chain fails the test if the filter passes the request
    // on instead of redirecting.
    filter.doFilter(proxy(classOf[HttpServletRequest])(PartialFunction.empty),
      proxy(classOf[HttpServletResponse]) { case ("sendRedirect", Seq(l: String)) => location = l; null },
      (_, _) => fail("the request must not go on"))
    assertEquals(url, location)
  }
}
