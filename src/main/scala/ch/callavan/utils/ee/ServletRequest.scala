/*
 * Adapts the jakarta and javax HttpServletRequest types to one ServletRequest trait. Each nested
 * class forwards every abstract getter straight to its wrapped request, and the trait builds
 * getUri from those getters alone. Callers wrap a request once in the matching class and then use
 * only the trait.
 */
package ch.callavan.utils.ee

/**
 * Common view of a servlet request, so callers work unchanged on both the jakarta and javax
 * servlet APIs.
 */
trait ServletRequest {
  def getPathInfo: String
  def getRequestURL: String
  def getRequestURI: String
  def getQueryString: String
  def getParameter(name: String): String
  def getParameterValues(name: String): Array[String]
  def getHeader(name: String): String
  def getMethod: String

  def getUri: java.net.URI = {
    val uri = Option(getQueryString) match {
      case Some(qs) => getRequestURL + "?" + getQueryString
      case None => getRequestURL
    }
    java.net.URI.create(uri)
  }
}

object ServletRequest {

  class Jakarta(private val request: jakarta.servlet.http.HttpServletRequest) extends ServletRequest {
    override def getPathInfo: String = request.getPathInfo

    /**
     * The servlet API returns a StringBuffer here, so toString yields the String the trait
     * expects.
     */
    override def getRequestURL: String = request.getRequestURL.toString

    override def getRequestURI: String = request.getRequestURI

    override def getQueryString: String = request.getQueryString

    override def getParameter(name: String): String = request.getParameter(name)

    override def getParameterValues(name: String): Array[String] = request.getParameterValues(name)

    override def getHeader(name: String): String = request.getHeader(name)

    override def getMethod: String = request.getMethod
  }
  
  /**
   * Same forwarding as Jakarta, against the javax package.
   */
  class Javax(private val request: javax.servlet.http.HttpServletRequest) extends ServletRequest {
    override def getPathInfo: String = request.getPathInfo

    override def getRequestURL: String = request.getRequestURL.toString

    override def getRequestURI: String = request.getRequestURI

    override def getQueryString: String = request.getQueryString

    override def getParameter(name: String): String = request.getParameter(name)

    override def getParameterValues(name: String): Array[String] = request.getParameterValues(name)

    override def getHeader(name: String): String = request.getHeader(name)

    override def getMethod: String = request.getMethod
  }

}
