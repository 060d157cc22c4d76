/*
 * Builds a changed-files collector bean from the compare, impersonation, git command and cache
 * services that the BitbucketServicesSpringConfig self-type supplies.
 */
package ch.callavan.bitbucket.dc.spring

import ch.callavan.atlassian.dc.AppKeyProvider
import ch.callavan.atlassian.dc.telemetry.HostProductTelemetryContext

import org.springframework.context.annotation.Bean

trait WithChangedFilesCollector {
  this: BitbucketServicesSpringConfig =>

  /**
   * The class mixing in this trait must implement both abstract members.
   */
  def telemetryContext: HostProductTelemetryContext

  def appKeyProvider: AppKeyProvider

  @Bean
  def changedFilesCollector =
    new ch.callavan.bitbucket.dc.ChangedFilesCollector(
      compareService,
      impersonification,
      gitCommandBuilderFactory,
      gitCommandFactory,
      cacheFactory,
      appKeyProvider,
      telemetryContext
    )

}
