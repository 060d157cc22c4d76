/*
 * Implements the same RestResponses contract as JakartaResponses, bound to the javax.ws.rs.core
 * types and using the javax builder extensions from RestResponses.scala. Status values come from
 * the Response.Status constants imported inside the object. Most methods mirror their Jakarta
 * counterparts step for step. The from method differs: it adds a Cache-Control header only when
 * the ResponseInfo asks for no caching, so privat and maxAge are not carried over.
 */
package ch.callavan.utils.ee.rs
  
import java.util.Collections.singletonMap

import ch.callavan.utils.rest.{AsRestEntity, RestErrors}

object JavaxResponses extends RestResponses:

  type Response = javax.ws.rs.core.Response
  type ResponseBuilder = javax.ws.rs.core.Response.ResponseBuilder

  import RestResponses.APPLICATION_JSON
  import javax.ws.rs.core.{CacheControl, Response}
  import Response.Status.*

  /**
   * Shared by the badRequest overloads: JSON media type, no-cache and the three Vary values from
   * applyDefaults.
   */
  private def badRequestInternal(entity: AnyRef): Response =
    Response
      .status(BAD_REQUEST)
      .`type`(APPLICATION_JSON)
      .entity(entity)
      .applyDefaults()
      .build()

  override def badRequest(entity: AnyRef): Response = badRequestInternal(entity)
  /**
   * Wraps the message in a one-entry map keyed error before it reaches badRequestInternal.
   */
  override def badRequest(error: String): Response = badRequest(singletonMap("error", error))
  /**
   * Sends the string itself as the body, without the error map.
   */
  override def badRequestJson(error: String): Response = badRequestInternal(error)
  override def badRequest(errors: AsRestEntity): Response = badRequest(errors.asRestEntity)

  override def failedResponse(status: Int, message: String): Response =
    Response.status(status).entity(RestErrors(message).asRestEntity).build()

  override def unauthorized: Response = Response.status(UNAUTHORIZED).build()
  override def unauthorized(entity: AnyRef): Response =
    Response.status(UNAUTHORIZED).entity(entity).build()

  override def forbidden: Response = Response.status(FORBIDDEN).build()
  override def forbidden(entity: AnyRef): Response = Response.status(FORBIDDEN).entity(entity).build()

  override def notFound: Response = Response.status(NOT_FOUND).build()
  override def notFound(entity: AnyRef): Response =
    Response
      .status(NOT_FOUND)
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

  /**
   * Built from the ACCEPTED status constant rather than Response.accepted(); both give status 202.
   */
  override def accepted: Response = Response.status(Response.Status.ACCEPTED).build()

  def conflict(error: AnyRef): Response =
    Response
      .status(CONFLICT)
      .`type`(APPLICATION_JSON)
      .entity(error)
      .build()

  override def noContent: Response = Response.noContent().build()
  override def noContentNoCache: Response = Response.noContent().noCache().build()

  /**
   * Cache settings and the optional ETag come from applyCache; the single optional header is added
   * before build.
   */
  override def statusJ(status: Int, entity: AnyRef, cache: CacheInfo,
                       header: Option[(String, String)]): Response =
    val r = Response.status(status)
      .entity(entity)
      .applyCache(cache)
      .`type`(APPLICATION_JSON)
    header.foreach(h => r.header(h._1, h._2))
    r.build()

  override def internalError(errors: AsRestEntity): Response =
    Response.status(INTERNAL_SERVER_ERROR)
      .`type`(APPLICATION_JSON)
      .entity(errors.asRestEntity)
      .applyDefaults()
      .build()

  override def internalError(errors: AnyRef): Response =
    Response.status(INTERNAL_SERVER_ERROR)
      .`type`(APPLICATION_JSON)
      .entity(singletonMap("error", errors))
      .applyDefaults()
      .build()

  /**
   * Copies status, entity and all headers, but sets no media type or ETag.
   */
  override def from(responseInfo: ResponseInfo): Response =
    var r = Response.status(responseInfo.status)
      .entity(responseInfo.entity)
    responseInfo.headers.foreach(h => r = r.header(h._1, h._2))
    val c = new CacheControl()
    // With noCache false no Cache-Control is attached at all, so maxAge and privat from the
    // CacheInfo have no effect here.
    if responseInfo.cacheInfo.noCache
    then
      c.setNoCache(responseInfo.cacheInfo.noCache)
      r = r.cacheControl(c)
    r.build()
end JavaxResponses
