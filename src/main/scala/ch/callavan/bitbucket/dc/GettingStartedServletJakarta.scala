package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import jakarta.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

/**
 * Redirects to the documentation URL given by the servlet init parameter
 * `documentationUrl` (`jakarta.servlet` variant).
 */
class GettingStartedServletJakarta extends HttpServlet with Logging {
  /**
   * Same as the javax variant: the init parameter is read on each request, never cached.
   */
  override def doGet(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val documentationUrl = getServletConfig.getInitParameter("documentationUrl")
    response.sendRedirect(documentationUrl)
  }
}
