/*
 * Bundles a status, body, extra headers and a CacheInfo for RestResponses.from, exposing the cache
 * fields through forwarding accessors.
 */
package ch.callavan.utils.ee.rs

case class ResponseInfo(status: Int, entity: AnyRef, headers: Map[String, String] = Map(),
                        cacheInfo: CacheInfo = CacheInfo()) {

  final def maxAge: Int = cacheInfo.maxAge
  final def privat: Boolean = cacheInfo.privat
  final def etag: Option[String] = cacheInfo.etag
  final def noCache: Boolean = cacheInfo.noCache
}
