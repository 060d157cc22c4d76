/*
 * Adapts the shared Atlassian base platform to Bitbucket by running asynchronous work on the
 * supplied executor and reading the user limit from Bitbucket's license service. A failure of that
 * lookup becomes a logged warning and no value.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.dc.AppKeyProvider
import ch.callavan.platform.AtlassianBasePlatform
import com.atlassian.bitbucket.license.LicenseService
import com.atlassian.plugin.PluginAccessor
import com.atlassian.sal.api.ApplicationProperties
import com.atlassian.upm.api.license.HostLicenseInformation

import java.util.concurrent.ExecutorService
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}
import scala.util.{Failure, Success, Try}

class BitbucketPlatform(
  appKeyProvider: AppKeyProvider,
  appProperties: ApplicationProperties,
  pluginAccessor: PluginAccessor,
  hostLicense: HostLicenseInformation,
  executor: ExecutorService,
  licenseService: LicenseService
) extends AtlassianBasePlatform(appKeyProvider, appProperties, pluginAccessor, hostLicense) with Logging {

  /**
   * Futures scheduled through this context run on the injected executor.
   */
  override val executionContext: ExecutionContextExecutor = ExecutionContext.fromExecutor(executor)

  /**
   * Any non-fatal exception from the license lookup is logged and yields None, so callers never
   * see it thrown.
   */
  override def maxNumberOfUsers: Option[Int] = Try(licenseService.get.getMaximumNumberOfUsers) match {
    case Failure(exception) =>
      warn("Could not get max number of users from license service", exception)
      None
    case Success(value) =>
      Some(value)
  }

}
