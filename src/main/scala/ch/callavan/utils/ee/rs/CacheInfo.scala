package ch.callavan.utils.ee.rs

object CacheInfo {

  val Default = CacheInfo()
  val NoCaching = CacheInfo(noCache = true)

  /**
   * for caching purposes
   * 
    * @param maxAge the maxAge in seconds
   * @param etag the etag
   */
  def cacheETag(maxAge: Int, etag: String): CacheInfo = CacheInfo(
    maxAge=maxAge, etag=Some(etag))
}

/**
 * maxAge is in seconds, and -1 means no max-age directive is sent.
 */
case class CacheInfo(noCache: Boolean = false, privat: Boolean = false, maxAge: Int = -1,
                     etag: Option[String] = None)
