/*
 * Puts two caches in front of GitApiFacade's uncached Git reads, one for folder listings and one
 * for file contents. Both key entries by repository id, commit SHA and a set of paths. listFiles
 * and readFile wrap their arguments in a command object, and the cache derives the key from it.
 * The loader hands the same commit and paths to listFilesUncached or readFileUncached.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.cache.Cache
import ch.callavan.bitbucket.dc.GitApiFacade.Cache.Key
import ch.callavan.bitbucket.dc.GitApiFacade.Cache.ListFilesCommand
import ch.callavan.bitbucket.dc.GitApiFacade.Cache.ReadFileCommand
import ch.callavan.git.CommitSha
import ch.callavan.git.FullNamePath
import ch.callavan.platform.App
import ch.callavan.telemetry.TelemetryContext
import ch.callavan.telemetry.events.sendCacheEvent
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.cache.CacheFactory

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.Duration

trait CachedGit(cacheFactory: CacheFactory, app: App, telemetry: TelemetryContext) extends Logging {
  // The self-type means this trait can only be mixed into GitApiFacade, which is how the loaders
  // reach its private[dc] uncached methods.
  this: GitApiFacade =>

  given TelemetryContext = telemetry

  def logging: Logging = this

  /**
   * Key turns paths into a Set, so calls that differ only in order or duplicates share one entry;
   * for example, [a, b, a] and [b, a] map to the same key.
   */
  private val listingCache = new Cache[ListFilesCommand, Key, Seq[FullNamePath]](
    toKey = _.key,
    valueLoader = input => listFilesUncached(input.commit, input.paths),
    flushable = true,
    expireAfterWriteDuration = Duration(6, TimeUnit.HOURS),
    maxEntries = 10_000,
    cacheFactory = cacheFactory,
    cacheName = s"${app.appKey}:git-list-files-cache",
    sendEvent = sendCacheEvent,
  )

  /**
   * The key has the same shape as the listing cache's, but this is a separate, differently named
   * cache, so a one-path listing and a file read at the same commit never collide.
   */
  private val fileCache = new Cache[ReadFileCommand, Key, Option[String]](
    toKey = _.key,
    valueLoader = input => readFileUncached(input.commit, input.path),
    flushable = true,
    expireAfterWriteDuration = Duration(6, TimeUnit.HOURS),
    maxEntries = 10_000,
    cacheFactory = cacheFactory,
    cacheName = s"${app.appKey}:git-file-read-cache",
    sendEvent = sendCacheEvent,
  )

  /** @return a sequence of files if found starting from the [[paths]], empty sequence otherwise.
    * @note only works on folders non-recursively (i.e. passed paths need to be folders).
    */
  def listFiles(commit: CommitSha[Repository], paths: Iterable[FullNamePath]): Seq[FullNamePath] =
    listingCache.get(ListFilesCommand(commit, paths))

  /** @return the file contents if found at the [[path]], None otherwise.
    */
  def readFile(commit: CommitSha[Repository], path: FullNamePath): Option[String] =
    fileCache.get(ReadFileCommand(commit, path))

}
