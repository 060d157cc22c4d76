/*
 * Answers repository-read and license checks through a cache in front of Bitbucket's
 * PermissionService. Each check is wrapped in a PermissionRequest, which supplies both its string
 * cache key and the uncached service call used when the key is missing. Entries expire after two
 * hours, at most 10,000 are held, and invalidateCache clears every entry at once.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.cache.Cache
import ch.callavan.telemetry.TelemetryContext
import ch.callavan.telemetry.events.globals.cacheEvent
import com.atlassian.bitbucket.permission.{Permission, PermissionService}
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.user.ApplicationUser
import com.atlassian.cache.CacheFactory

import scala.concurrent.duration.DurationInt

class CachedPermissionService(
    permissionService: PermissionService
)(implicit cacheFactory: CacheFactory, telemetryContext: TelemetryContext)
    extends CachedPermission
    with Logging {

  given TelemetryContext = telemetryContext

  private val cache =
    // Keys come from PermissionRequest.key and misses are filled by uncachedCall. isCacheable
    // returns the answer itself, so only true results are marked cacheable and a denial is checked
    // again next time.
    new Cache[PermissionRequest, String, Boolean](_.key, _.uncachedCall)(
      default = false,
      expiration = 2.hours,
      maxCacheSize = 10_000,
      cacheFactory = cacheFactory,
      name = "permissionRequest",
      isCacheable = allowed => allowed,
      trackMetrics = (stats, cacheName) =>
        telemetryContext.collectEventDiscard(cacheEvent(stats, cacheName))
    )

  override def hasReadPermission(
      user: ApplicationUser,
      repo: Repository
  ): Boolean =
    cache.get(ReadPermission(user, repo))

  override def isLicensed(user: ApplicationUser): Boolean =
    cache.get(LicenseCheck(user))

  override def invalidateCache(): Unit = {
    debug("Invalidating permission cache")
    cache.removeAll()
  }

  sealed trait PermissionRequest {
    // cache key: lower-cased request type plus the request specific part
    def key: String = s"${getClass.getSimpleName.toLowerCase}-$internalKey"
    def uncachedCall: Boolean
    def internalKey: String
  }

  case class ReadPermission(user: ApplicationUser, repo: Repository)
      extends PermissionRequest {
    /**
     * Example: repository 5 and user 12 give the key readpermission-5-12.
     */
    override def internalKey: String =
      s"${repo.getId}-${user.getId}"

    override def uncachedCall: Boolean =
      permissionService.hasRepositoryPermission(
        user,
        repo,
        Permission.REPO_READ
      )
  }

  case class LicenseCheck(user: ApplicationUser)
      extends PermissionRequest {
    /**
     * The slug alone identifies a license check, giving licensecheck, a dash and the slug. The
     * type prefix keeps these keys apart from read keys.
     */
    override def internalKey: String = user.getSlug
    override def uncachedCall: Boolean =
      permissionService.hasGlobalPermission(user, Permission.LICENSED_USER)
  }

}
