package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging

import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

/**
 * Redirects to the documentation URL given by the servlet init parameter
 * `documentationUrl` (`javax.servlet` variant).
 */
class GettingStartedServletJavax extends HttpServlet with Logging {
  /**
   * Reads the init parameter on every request, so each GET redirects to the configured URL.
   */
  override def doGet(request: HttpServletRequest, response: HttpServletResponse): Unit = {
    val documentationUrl = getServletConfig.getInitParameter("documentationUrl")
    response.sendRedirect(documentationUrl)
  }
}
