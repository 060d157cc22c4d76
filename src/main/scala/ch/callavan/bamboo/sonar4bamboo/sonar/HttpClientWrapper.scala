/*
 * Sends JSON GET or POST requests and returns the outcome as an Either. doGet and doPost build the
 * request and pass it to executeRequest, which builds a fresh client for each call, sets one
 * timeout for all three limits, adds basic auth when a login is present and reads the body as a
 * string. A 2xx status runs the callback on the body and gives a Right. Any other status gives a
 * Left with that status and body, and a thrown error gives a Left with status 500 and the
 * exception message.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

import ch.callavan.atlassian.Logging
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.{HttpGet, HttpPost, HttpRequestBase}
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.apache.http.{HttpEntity, HttpHeaders}

import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.Using
import scala.util.{Failure, Try}

trait HttpClientWrapper extends Logging {

  def doGet[T](
      url: String,
      callback: String => T,
      credentials: Option[Credentials] = None,
      requestTimeout: FiniteDuration = 30.seconds
  ): Either[ResponseError, T] = {
    // A URL that is no valid URI (e.g. typed with a space) is answered like the failures in executeRequest.
    Try(URI.create(url)) match { case Failure(e) => return Left(ResponseError(500, e.getMessage)) case _ => }
    val httpGet = new HttpGet(url)

    executeRequest(httpGet, url, callback, credentials, requestTimeout)
  }

  def doPost[T](
      url: String,
      callback: String => T,
      credentials: Option[Credentials],
      requestTimeout: FiniteDuration = 30.seconds
  ): Either[ResponseError, T] = {
    val httpPost = new HttpPost(url)

    executeRequest(httpPost, url, callback, credentials, requestTimeout)
  }

  protected def executeRequest[T](
      http: HttpRequestBase,
      url: String,
      callback: String => T,
      credentials: Option[Credentials],
      requestTimeout: FiniteDuration
  ): Either[ResponseError, T] = {
    var entity: HttpEntity = null
    http.addHeader("accept", "application/json")

    // Milliseconds are truncated to Int, so the default 30 seconds gives 30000 for connect,
    // connection-request and socket timeouts alike.
    val timeout = requestTimeout.toMillis.toInt
    val requestConfig = RequestConfig
      .custom()
      .setSocketTimeout(timeout)
      .setConnectionRequestTimeout(timeout)
      .setConnectTimeout(timeout)
      .build()

    val clientBuilder = HttpClientBuilder
      .create()
      .useSystemProperties()
      .setDefaultRequestConfig(requestConfig)

    try {
      // Using.resource closes the client when the block returns or throws, so no client outlives a
      // request.
      Using.resource(clientBuilder.build()) { httpClient =>
        debug("request: " + url)

        credentials.foreach { c => setBasicAuthCredentials(http, c) }

        val response = httpClient.execute(http)
        entity = response.getEntity
        val statusCode = response.getStatusLine.getStatusCode

        // A response with no entity, such as a 204, yields an empty string.
        val resp = Option(entity).map(EntityUtils.toString).getOrElse("")
        debug(s"response with status code $statusCode: $resp")

        if (statusCode >= 200 && statusCode <= 299) {
          Right[ResponseError, T](callback(resp))
        } else {
          Left[ResponseError, T](ResponseError(statusCode, resp))
        }
      }
    } catch {
      // The callback runs inside this try, so an exception it throws also becomes a 500 Left, like
      // a connection failure.
      case e: Throwable =>
        error("Could not connect to Sonar server", e)
        Left[ResponseError, T](ResponseError(500, e.getMessage))
    }
  }

  private def setBasicAuthCredentials[T](httpMethod: HttpRequestBase, c: Credentials): Unit = {
    // A null or empty login adds no header, and a missing password becomes empty: login ci without
    // a password is sent as the Base64 of "ci:".
    if (Option(c.login).getOrElse("").nonEmpty) {
      val auth = s"${c.login}:${c.password.getOrElse("")}"
      val encodedAuth = Base64.getEncoder.encodeToString(auth.getBytes(StandardCharsets.UTF_8))
      val authHeader = "Basic " + encodedAuth
      httpMethod.setHeader(HttpHeaders.AUTHORIZATION, authHeader)
    }
  }
}
