package ch.callavan.bamboo.sonar4bamboo

import ch.callavan.utils.ee.{ServletWrapper}

/**
 * Shared by the javax and Jakarta servlet classes, so the status logic lives once.
 */
object WebSudoRequiredServlet {
  /**
    * Check if user is allowed to access the Websudo-protected actions; answers 200 if so and 302 if not.
    * This servlet can be used to check if a user is still allowed handle Websudo-protected forms.
    */
  def doGet(req: ServletWrapper): Unit = {
    req.websudoOrElse(
      () => req.response.setStatus(200),
      orElse = () => req.response.setStatus(302)
    )
  }
}
