/*
 * Wraps a servlet HTTP response behind one Scala trait, so callers can set status, headers and
 * content type, write the body or redirect the same way on jakarta.servlet or javax.servlet
 * containers. Each nested class holds the container's response and forwards every call to it
 * unchanged. The companion supplies HTTP status codes as plain Int constants.
 */
package ch.callavan.utils.ee

trait ServletResponse {
  def getWriter: java.io.PrintWriter
  def getOutputStream: java.io.OutputStream

  def sendRedirect(url: String): Unit
  def setStatus(status: Int): Unit
  def sendError(status: Int, message: String): Unit
  def setHeader(header: String, value: String): Unit
  def setContentType(mimeType: String): Unit

  /**
   * Goes through sendError, so the container writes the 401 error page with this fixed message; as
   * with any sendError, it throws if the response is already committed.
   */
  def notAuthorized(): Unit = sendError(ServletResponse.SC_UNAUTHORIZED, "You do not have permission to access this page.")

  def getStatus: Int
}

object ServletResponse {
  /**
   * Plain Int values passed straight to setStatus or sendError, e.g. notAuthorized uses
   * SC_UNAUTHORIZED, which is 401.
   */
  val SC_OK = 200
  val SC_ACCEPTED = 202
  val SC_NO_CONTENT = 204
  val SC_FOUND = 302
  val SC_TEMPORARY_REDIRECT = 307
  val SC_UNAUTHORIZED = 401
  val SC_BAD_REQUEST = 400
  val SC_FORBIDDEN = 403
  val SC_NOT_FOUND = 404
  val SC_CONFLICT = 409
  val SC_INTERNAL_SERVER_ERROR = 500
  val SC_BAD_GATEWAY = 502
  val SC_SERVICE_UNAVAILABLE = 503

  /**
   * Holds no state of its own; each method passes its arguments to the jakarta.servlet response as
   * they are.
   */
  class Jakarta(private val response: jakarta.servlet.http.HttpServletResponse) extends ServletResponse {
    override def getWriter: java.io.PrintWriter = response.getWriter

    override def getOutputStream: java.io.OutputStream = response.getOutputStream

    override def sendRedirect(url: String): Unit = response.sendRedirect(url)

    override def sendError(status: Int, message: String): Unit = response.sendError(status, message)

    override def setStatus(status: Int): Unit = response.setStatus(status)

    override def setHeader(header: String, value: String): Unit = response.setHeader(header, value)

    override def setContentType(mimeType: String): Unit = response.setContentType(mimeType)

    override def getStatus: Int = response.getStatus
  }

  /**
   * Does the same forwarding for the javax.servlet API, so a method added to the trait needs
   * matching overrides here and in Jakarta.
   */
  class Javax(private val response: javax.servlet.http.HttpServletResponse) extends ServletResponse {
    override def getWriter: java.io.PrintWriter = response.getWriter

    override def getOutputStream: java.io.OutputStream = response.getOutputStream

    override def sendRedirect(url: String): Unit = response.sendRedirect(url)

    override def sendError(status: Int, message: String): Unit = response.sendError(status, message)

    override def setStatus(status: Int): Unit = response.setStatus(status)

    override def setHeader(header: String, value: String): Unit = response.setHeader(header, value)

    override def setContentType(mimeType: String): Unit = response.setContentType(mimeType)

    override def getStatus: Int = response.getStatus
  }
}
