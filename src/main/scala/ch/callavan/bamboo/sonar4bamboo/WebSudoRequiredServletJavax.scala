/*
 * Javax servlet that wraps each GET request and response through the injected service and
 * delegates to the shared WebSudo check.
 */
package ch.callavan.bamboo.sonar4bamboo

import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import ch.callavan.utils.ee.ServletWrapperService

class WebSudoRequiredServletJavax(servlets: ServletWrapperService.Simple) extends HttpServlet {

  /** @inheritdoc */
  override def doGet(req: HttpServletRequest, resp: HttpServletResponse): Unit = {
    servlets.withRequest(req, resp)(WebSudoRequiredServlet.doGet)
  }
}
