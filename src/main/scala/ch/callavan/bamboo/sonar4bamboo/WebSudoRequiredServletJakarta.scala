/*
 * Jakarta servlet whose GET handler wraps the request and response through the injected service
 * and hands them to the shared WebSudo check.
 */
package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.utils.ee.ServletWrapperService

import jakarta.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

class WebSudoRequiredServletJakarta(servlets: ServletWrapperService.Simple) extends HttpServlet {

  /** @inheritdoc */
  override def doGet(req: HttpServletRequest, resp: HttpServletResponse): Unit = {
    servlets.withRequest(req, resp)(WebSudoRequiredServlet.doGet)
  }
}
