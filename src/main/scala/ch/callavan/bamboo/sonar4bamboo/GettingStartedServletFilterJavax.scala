/*
 * Javax servlet filter that never passes requests down the chain and instead redirects every
 * request to the URL in its documentationUrl init parameter. init must run before doFilter,
 * because doFilter reads the stored config.
 */
package ch.callavan.bamboo.sonar4bamboo

import javax.servlet._
import javax.servlet.http.HttpServletResponse

/**
  * Servlet Filter implementation class GettingStartedServletFilter
  */
class GettingStartedServletFilterJavax extends Filter {

  /**
   * Set by init and null until then.
   */
  var filterConfig: FilterConfig = _

  /**
    * @see Filter#init(FilterConfig)
    */
  override def init(config: FilterConfig): Unit = filterConfig = config

  /**
    * @see Filter#destroy()
    */
  override def destroy(): Unit = ()

  /**
    * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
    */
  override def doFilter(
      request: ServletRequest,
      response: ServletResponse,
      filterChain: FilterChain): Unit = {
    val documentationUrl: String = filterConfig.getInitParameter("documentationUrl")
    response.asInstanceOf[HttpServletResponse].sendRedirect(documentationUrl)
  }
}
