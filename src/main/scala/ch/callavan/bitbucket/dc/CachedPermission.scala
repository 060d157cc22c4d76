/*
 * Declares repository-read and license checks answered from a cache, plus a call that empties it.
 */
package ch.callavan.bitbucket.dc

import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.user.ApplicationUser

trait CachedPermission {

  def hasReadPermission(user: ApplicationUser, repo: Repository): Boolean

  def isLicensed(user: ApplicationUser): Boolean

  def invalidateCache(): Unit

}
