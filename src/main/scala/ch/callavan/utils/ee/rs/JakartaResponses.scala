/*
 * Builds Jakarta REST responses for each case of the RestResponses contract, binding its abstract
 * Response and ResponseBuilder types to the jakarta.ws.rs.core ones. Each method starts from a
 * static Response status factory, adds entity, media type and cache headers, then builds. The
 * cache and default headers come from the builder extensions applyDefaults, noCache and applyCache
 * in RestResponses.scala. Bad-request and internal-error replies go through applyDefaults, so they
 * carry a no-cache Cache-Control and the Vary headers.
 */
package ch.callavan.utils.ee.rs
  
import ch.callavan.utils.ee.rs.RestResponses.APPLICATION_JSON
import ch.callavan.utils.rest.AsRestEntity
import jakarta.ws.rs.core.{CacheControl, Response}
import java.util.Collections.singletonMap

import ch.callavan.utils.rest.RestErrors

object JakartaResponses extends RestResponses:

  type Response = jakarta.ws.rs.core.Response
  type ResponseBuilder = jakarta.ws.rs.core.Response.ResponseBuilder

  /**
   * Shared by the badRequest overloads: a JSON media type plus applyDefaults, which adds no-cache
   * and three Vary values.
   */
  private def badRequestInternal(entity: AnyRef): Response =
    Response
      .status(Response.Status.BAD_REQUEST)
      .`type`(APPLICATION_JSON)
      .entity(entity)
      .applyDefaults()
      .build()

  override def badRequest(entity: AnyRef): Response = badRequestInternal(entity)
  /**
   * Wraps the text in a one-entry map under the key error, so "missing id" becomes the entity
   * {error -> "missing id"}.
   */
  override def badRequest(error: String): Response = badRequest(singletonMap("error", error))
  /**
   * Unlike badRequest(String), the string is sent unwrapped as the body under the JSON media type.
   */
  override def badRequestJson(error: String): Response = badRequestInternal(error)
  override def badRequest(errors: AsRestEntity): Response = badRequest(errors.asRestEntity)

  override def failedResponse(status: Int, message: String): Response =
    // No media type or cache header is set; the body is whatever RestErrors.asRestEntity yields
    // for the message.
    Response.status(status).entity(RestErrors(message).asRestEntity).build()

  override def unauthorized: Response = Response.status(Response.Status.UNAUTHORIZED).build()
  override def unauthorized(entity: AnyRef): Response =
    Response.status(Response.Status.UNAUTHORIZED).entity(entity).build()

  override def forbidden: Response = Response.status(Response.Status.FORBIDDEN).build()
  override def forbidden(entity: AnyRef): Response =
    Response
      .status(Response.Status.FORBIDDEN)
      .entity(entity)
      .build()

  override def notFound: Response = Response.status(Response.Status.NOT_FOUND).build()
  override def notFound(entity: AnyRef): Response =
    Response
      .status(Response.Status.NOT_FOUND)
      .entity(entity)
      .`type`(APPLICATION_JSON)
      .build()

  override def notModified(etag: String): Response =
    Response
      .status(Response.Status.NOT_MODIFIED)
      .tag(etag)
      .build()

  override def okJ: Response =
    Response.ok
      .`type`(APPLICATION_JSON)
      .build()

  override def okNoCache: Response =
    Response.ok
      .`type`(APPLICATION_JSON)
      .noCache()
      .build()

  override def okJ(entity: AnyRef, cache: CacheInfo, contentType: String): Response =
    Response.ok(entity, contentType).applyCache(cache).build()

  override def accepted: Response = Response.accepted().build()

  def conflict(error: AnyRef): Response =
    Response
      .status(Response.Status.CONFLICT)
      .`type`(APPLICATION_JSON)
      .entity(error)
      .build()

  override def noContent: Response = Response.noContent().build()
  override def noContentNoCache: Response = Response.noContent().noCache().build()

  /**
   * Not an override: true adds the same no-cache control that CacheInfo.NoCaching gives, and false
   * leaves caching headers unset.
   */
  def statusJ(status: Int, entity: AnyRef, noCaching: Boolean): Response =
    val r = Response.status(status)
      .entity(entity)
      .`type`(APPLICATION_JSON)
    (if noCaching then r.noCache() else r)
      .build()

  override def statusJ(status: Int, entity: AnyRef, cache: CacheInfo,
                       header: Option[(String, String)]): Response =
    // applyCache also sets the ETag when cache.etag is defined.
    val r = Response.status(status)
      .entity(entity)
      .applyCache(cache)
      .`type`(APPLICATION_JSON)
    // The optional extra header is added to the builder before build.
    header.foreach(h => r.header(h._1, h._2))
    r.build()

  override def internalError(errors: AnyRef): Response =
    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
      .`type`(APPLICATION_JSON)
      .entity(singletonMap("error", errors))
      .applyDefaults()
      .build()

  override def internalError(errors: AsRestEntity): Response =
    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
      .`type`(APPLICATION_JSON)
      .entity(errors.asRestEntity)
      .applyDefaults()
      .build()

  /**
   * Copies status, entity and every header from the ResponseInfo, then always sets a Cache-Control
   * from its noCache, privat and maxAge; no ETag or media type is set here.
   */
  override def from(responseInfo: ResponseInfo): Response =
    var r = Response.status(responseInfo.status)
      .entity(responseInfo.entity)
    // r is a var so that the builder returned by each header call is kept for the next one.
    responseInfo.headers.foreach(h => r = r.header(h._1, h._2))
    val c = new CacheControl()
    c.setNoCache(responseInfo.noCache)
    c.setPrivate(responseInfo.privat)
    c.setMaxAge(responseInfo.maxAge)
    r = r.cacheControl(c)
    r.build()
end JakartaResponses
