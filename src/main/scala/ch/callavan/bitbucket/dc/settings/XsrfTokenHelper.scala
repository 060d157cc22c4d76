package ch.callavan.bitbucket.dc.settings

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.sal.api.xsrf.{XsrfTokenAccessor, XsrfTokenValidator}

trait XsrfTokenHelper(
    xsrfTokenAccessor: XsrfTokenAccessor,
    xsrfTokenValidator: XsrfTokenValidator,
    navBuilder: NavBuilder
) {

  /**
    * Provides the SAL XSRF token parameters.
    * The parameters can be added to any form, ajax request or resource url.
    *
    * @param req the HTTP request
    * @param res the HTTP response
    * @return the XSRF token parameters as a map
    */
  def getXsrfTokenParams(req: HttpServletRequest,
                         res: HttpServletResponse): Map[String, Any] = {
    Map(
      "xsrfTokenName" -> xsrfTokenValidator.getXsrfParameterName(),
      "xsrfTokenValue" -> xsrfTokenAccessor.getXsrfToken(req, res, true)
    )
  }

  /**
    * The `block` gets executed if the validation succeeds.
    * If unsuccessful, the request is forwarded to the XSRF notification page.
    */
  def withValidatedToken(req: HttpServletRequest,
                         res: HttpServletResponse)(block: => Unit): Unit = {
    // Only a form-encoded token parameter is checked. On failure the block never runs.
    if (xsrfTokenValidator.validateFormEncodedToken(req)) {
      block
    } else {
      // A server-side forward reuses this request and response. The dispatcher needs a
      // context-relative path, hence buildRelNoContext.
      req
        .getRequestDispatcher(navBuilder.xsrfNotification().buildRelNoContext())
        .forward(req, res)
    }
  }

}
