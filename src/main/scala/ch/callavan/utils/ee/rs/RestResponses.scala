/*
 * Declares the REST response contract that JakartaResponses and JavaxResponses implement, leaving
 * the concrete Response and builder types abstract. Typed results are turned into responses here,
 * once for both implementations: circe encodes the value to compact JSON text, which is passed to
 * the implementation's from. Top-level extensions on the Jakarta and javax ResponseBuilder types
 * supply the cache and Vary handling that the implementations chain onto their builders.
 */
package ch.callavan.utils.ee.rs

import ch.callavan.utils.ee.ServletResponse.SC_OK
import ch.callavan.utils.rest.AsRestEntity
import io.circe.Encoder
import jakarta.ws.rs.core.Response.ResponseBuilder

object RestResponses {
  final val APPLICATION_JSON = "application/json"
  final val APPLICATION_RSS  = "application/rss+xml"
  final val TEXT_PLAIN       = "text/plain"
}

/**
 * Definition of REST response functions to be implemented for different
 * versions of the Java EE platform.
 */
//noinspection ScalaStyle - overloaded method should have single argument
abstract class RestResponses {

  type Response

  type ResponseBuilder

  def badRequest(error: String): Response

  def badRequest(errors: AsRestEntity): Response

  def badRequest(entity: AnyRef): Response

  def badRequestJson(error: String): Response

  def failedResponse(status: Int, message: String): Response

  def unauthorized: Response

  def unauthorized(entity: AnyRef): Response

  def forbidden: Response

  def forbidden(entity: AnyRef): Response

  def notFound: Response

  def notFound(entity: AnyRef): Response

  def notModified(etag: String): Response

  def okJ: Response

  def okNoCache: Response

  def okJ(entity: AnyRef, cache: CacheInfo = CacheInfo.Default, contentType: String = RestResponses.APPLICATION_JSON): Response

  def accepted: Response

  def noContent: Response

  def noContentNoCache: Response

  def statusJ(status: Int, entity: AnyRef, cache: CacheInfo = CacheInfo.Default, header: Option[(String, String)] = None): Response

  def internalError(errors: AnyRef): Response

  def internalError(errors: AsRestEntity): Response

  def from(responseInfo: ResponseInfo): Response

  /**
   * A Right goes out with SC_OK; a Left carries its own status, e.g. Left(("bad", 400)) yields
   * status 400 with the body "bad" including its JSON quotes.
   */
  def responseFromTyped[E: Encoder, T: Encoder](res: Either[(E, Int), T]): Response = res match {
    case Right(value) => asResponseBuilder(value)
    case Left((err, status)) => asResponseBuilderWithStatus(err, status)
  }

  def asResponseBuilder[T: Encoder](t: T,
                                    cacheInfo: CacheInfo = CacheInfo()): Response = {
    // noSpaces renders compact JSON such as {"a":1}; the entity is this String, and from adds no
    // JSON media type of its own.
    val body = Encoder[T].apply(t).noSpaces
    from(ResponseInfo(SC_OK, body, cacheInfo = cacheInfo))
  }

  def asResponseBuilderWithStatus[T: Encoder](t: T,
                                              status: Int,
                                              cacheInfo: CacheInfo = CacheInfo()): Response = {
    val body = Encoder[T].apply(t).noSpaces
    from(ResponseInfo(status, body, cacheInfo = cacheInfo))
  }
}

extension (builder: ResponseBuilder)

  /**
   * Adds no-cache and three separate Vary values; header appends a value rather than replacing it,
   * so all three stay.
   */
  def applyDefaults(): ResponseBuilder =
    builder
      .noCache()
      .header("Vary", "X-AUSERNAME")
      .header("Vary", "X-AUSERID")
      .header("Vary", "Cookie")

  def noCache(): ResponseBuilder =
    // NoCaching has noCache true, privat false, maxAge -1 and no etag, so this sets no-cache and
    // never an ETag.
    builder.applyCache(CacheInfo.NoCaching)

  def applyCache(cache: CacheInfo): ResponseBuilder =
    import jakarta.ws.rs.core.CacheControl
    // Every field of the CacheInfo is copied onto the control; a maxAge of -1 is the CacheInfo
    // default.
    val control = new CacheControl()
    control.setNoCache(cache.noCache)
    control.setPrivate(cache.privat)
    control.setMaxAge(cache.maxAge)
    builder.cacheControl(control)
    // The ETag is set only when etag is defined, e.g. CacheInfo.cacheETag(60, "v1") gives max-age
    // 60 plus the ETag v1.
    cache.etag.foreach(builder.tag(_))
    builder

extension (builder: javax.ws.rs.core.Response.ResponseBuilder)

  def applyDefaults(): javax.ws.rs.core.Response.ResponseBuilder =
    builder
      .noCache()
      .header("Vary", "X-AUSERNAME")
      .header("Vary", "X-AUSERID")
      .header("Vary", "Cookie")

  def noCache(): javax.ws.rs.core.Response.ResponseBuilder =
    builder.applyCache(CacheInfo.NoCaching)

  /**
   * Same steps as the Jakarta applyCache, but with the javax CacheControl and builder types.
   */
  def applyCache(cache: CacheInfo): javax.ws.rs.core.Response.ResponseBuilder =
    import javax.ws.rs.core.CacheControl
    val control = new CacheControl()
    control.setNoCache(cache.noCache)
    control.setPrivate(cache.privat)
    control.setMaxAge(cache.maxAge)
    builder.cacheControl(control)
    cache.etag.foreach(builder.tag(_))
    builder
