/*
 * Defines the host environment interface and its Atlassian implementation. Version, app key and
 * test-mode flags are read once when the object is constructed, while license, base URL and
 * properties are queried on every call. Properties come from a Spring Environment, which must be
 * injected through setEnvironment before getProperty is used.
 */
package ch.callavan.platform

import ch.callavan.atlassian.dc.AppKeyProvider
import ch.callavan.atlassian.dc.settings.RuntimeSettings
import com.atlassian.plugin.PluginAccessor
import com.atlassian.sal.api.{ApplicationProperties, UrlMode}
import com.atlassian.upm.api.license.HostLicenseInformation
import org.springframework.context.EnvironmentAware
import org.springframework.core.env.Environment

trait HostEnvironment {
  def getProperty(name: String): Option[String]
  /**
   * A missing property gives the default, but a present value must read true or false, ignoring
   * case, or toBoolean throws.
   */
  def getPropertyBoolean(name: String, default: Boolean): Boolean =
    getProperty(name).map(_.toBoolean).getOrElse(default)

  val hostProductVersion: String
  val isTestMode: Boolean
  def isDC: Boolean
  def baseUrl: String
  /**
   * This is a plain substring test on the canonical base URL, so the host may appear anywhere in
   * it.
   */
  def instanceIsWhiteListed: Boolean =
    baseUrl.contains("git.vendor.example")
  def isDevEnvWithLocalhost: Boolean =
    baseUrl.contains("localhost")
}

trait HostPlatform extends App with HostEnvironment {
  def executionContext: scala.concurrent.ExecutionContext =
    scala.concurrent.ExecutionContext.global
}

class AtlassianBasePlatform(
    appKeyProvider: AppKeyProvider,
    appProperties: ApplicationProperties,
    pluginAccessor: PluginAccessor,
    hostLicense: HostLicenseInformation,
) extends HostPlatform with EnvironmentAware {

  /**
   * Stays null until Spring calls setEnvironment.
   */
  private var environment: Environment = _

  override val hostProductVersion: String = appProperties.getVersion
  override val pluginVersion: String =
    pluginAccessor.getPlugin(appKeyProvider.appKey).getPluginInformation.getVersion
  override val appKey: String =
    appKeyProvider.appKey

  override val isTestMode: Boolean =
    RuntimeSettings.isTestMode

  override def setEnvironment(env: Environment): Unit = {
    environment = env
  }

  override def getProperty(name: String): Option[String] =
    Option(environment.getProperty(name))

  override def isDC: Boolean =
    hostLicense.isDataCenter

  override def baseUrl: String =
    appProperties.getBaseUrl(UrlMode.CANONICAL)
}
