/*
 * Turns untyped request and response objects into a ServletWrapper for the servlet namespace a
 * service variant serves. Each variant can test the objects against its own servlet classes, casts
 * them into a base wrapper, and passes it through bundle, which may turn it into a richer Bundle
 * type. The Simple classes return the base unchanged. Login URIs are delegated to the SAL
 * LoginUriProvider.
 */
package ch.callavan.utils.ee

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.dc.reflection.Invoker
import com.atlassian.sal.api.auth.LoginUriProvider
import com.atlassian.sal.api.websudo.WebSudoManager
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import java.net.URI
import javax.{servlet => javaxs}

trait ServletWrapperService[+Bundle] extends Logging {

  /**
   * Builds the bundle, runs block on it and returns that same bundle, so any state block leaves on
   * it stays visible to the caller.
   */
  def withRequest(req: Any, res: Any)(block: Bundle => Unit): Bundle

  def getLoginUri(uri: URI): URI

  /**
   * Use this method to check if the given params satisfy the current HttpServletRequest/Response type.
   */
  def isHttpServletRequestResponse(req: Any, res: Any): Boolean

}

object ServletWrapperService {

  trait Simple extends ServletWrapperService[ServletWrapper]

  class SimpleJavax(
      val loginUriProvider: LoginUriProvider,
      val webSudoManager: Invoker[WebSudoManager])
      extends Logging with Javax[ServletWrapper] with Simple {
    /**
     * Hands back the base wrapper itself, so the bundle is the plain javax ServletWrapper.
     */
    override def bundle(base: ServletWrapper.Javax, service: this.type): ServletWrapper = base
  }

  trait Javax[+Bundle] extends ServletWrapperService[Bundle] {
    def loginUriProvider: LoginUriProvider
    def webSudoManager: Invoker[WebSudoManager]

    /**
     * Receives the concrete service as this.type so an implementation can reach that service's own
     * members while it builds the bundle.
     */
    def bundle(base: ServletWrapper.Javax, service: this.type): Bundle

    final override def isHttpServletRequestResponse(req: Any, res: Any): Boolean =
      // Both objects must match: a javax request paired with a jakarta response gives false, and
      // so does a null for either one.
      req.isInstanceOf[javax.servlet.http.HttpServletRequest] && res.isInstanceOf[javax.servlet.http.HttpServletResponse]

    override def getLoginUri(uri: URI): URI = loginUriProvider.getLoginUri(uri)

    /**
     * The casts check nothing ahead of time, so a non-javax object throws ClassCastException here.
     * Call isHttpServletRequestResponse first. A null passes the cast and reaches the wrapper.
     */
    override final def withRequest(req: Any, res: Any)(block: Bundle => Unit): Bundle = {
      val wrapper = bundle(
        base = new ServletWrapper.Javax(
          req.asInstanceOf[javaxs.http.HttpServletRequest],
          res.asInstanceOf[javaxs.http.HttpServletResponse],
          this.webSudoManager),
        service = this)
      block(wrapper)
      wrapper
    }
  }

  class SimpleJakarta(
      val loginUriProvider: LoginUriProvider,
      val webSudoManager: Invoker[WebSudoManager])
      extends Logging with Jakarta[ServletWrapper] with Simple {
    override def bundle(base: ServletWrapper.Jakarta, service: this.type): ServletWrapper = base
  }

  trait Jakarta[+Bundle] extends ServletWrapperService[Bundle] {
    def loginUriProvider: LoginUriProvider
    def webSudoManager: Invoker[WebSudoManager]

    def bundle(base: ServletWrapper.Jakarta, service: this.type): Bundle

    final override def isHttpServletRequestResponse(req: Any, res: Any): Boolean =
      req.isInstanceOf[HttpServletRequest] && res.isInstanceOf[HttpServletResponse]

    override def getLoginUri(uri: URI): URI = loginUriProvider.getLoginUri(uri)

    /**
     * Same steps as the javax variant, but the casts target the jakarta classes, so javax objects
     * fail here.
     */
    override final def withRequest(req: Any, res: Any)(block: Bundle => Unit): Bundle = {
      val wrapper = bundle(
        base = new ServletWrapper.Jakarta(
          req.asInstanceOf[jakarta.servlet.http.HttpServletRequest],
          res.asInstanceOf[jakarta.servlet.http.HttpServletResponse],
          this.webSudoManager),
        service = this)
      block(wrapper)
      wrapper
    }
  }

}
