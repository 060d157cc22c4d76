/*
 * Builds a cached permission service bean from the permission service, cache factory and telemetry
 * context.
 */
package ch.callavan.bitbucket.dc.spring

import ch.callavan.atlassian.dc.telemetry.HostProductTelemetryContext
import org.springframework.context.annotation.Bean

trait WithCachedPermissionService {
  // The self-type supplies permissionService and cacheFactory.
  this: BitbucketServicesSpringConfig =>

  /**
   * Abstract, so the mixing configuration must define it.
   */
  def telemetryContext: HostProductTelemetryContext

  @Bean
  def cachedPermissionService =
    new ch.callavan.bitbucket.dc.CachedPermissionService(
      permissionService, cacheFactory, telemetryContext
    )

}
