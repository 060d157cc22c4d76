/*
 * Hides whether the host uses the javax or the jakarta servlet API behind one ServletWrapper
 * interface. Each variant builds request and response wrappers on demand. It drives WebSudo
 * through an Invoker over WebSudoManager, calling manager methods by name and passing the raw
 * request and response as tagged arguments.
 */
package ch.callavan.utils.ee

import ch.callavan.atlassian.dc.reflection.Invoker
import com.atlassian.sal.api.websudo.WebSudoManager
import com.atlassian.sal.api.websudo.WebSudoSessionException

/**
 * Compatibility layer for javax- and jakarta.servlet.http.
 */
trait ServletWrapper {
  def request: ServletRequest
  def response: ServletResponse
  def websudoOrElse(run: () => Unit, orElse: () => Unit): Unit
  /**
   * The default fallback enforces WebSudo protection, so a request without a WebSudo session gets
   * the manager's enforcement instead of running the action.
   */
  def websudo(run: () => Unit): Unit = websudoOrElse(run, () => this.enforceWebSudoProtection())
  def enforceWebSudoProtection(): Unit
}

object ServletWrapper {

  final class Javax private[ee] (
      val req: javax.servlet.http.HttpServletRequest,
      val res: javax.servlet.http.HttpServletResponse,
      val webSudoManager: Invoker[WebSudoManager]
  ) extends ServletWrapper {

    /**
     * Built once per wrapper and shared by both manager calls, while the response invoker below is
     * rebuilt on each use.
     */
    private val reqInvoker = Invoker.tagged[javax.servlet.http.HttpServletRequest](req)

    override def request: ServletRequest = new ServletRequest.Javax(req)
    override def response: ServletResponse = new ServletResponse.Javax(res)

    override def websudoOrElse(run: () => Unit, orElse: () => Unit): Unit = {
      try {
        // run() starts only after the check returns normally, and a WebSudoSessionException thrown
        // by the check or by run() itself ends in orElse.
        willExecuteWebSudoRequest()
        run()
      } catch {
        case _: WebSudoSessionException => orElse()
      }
    }

    private def resInvoker = Invoker.tagged[javax.servlet.http.HttpServletResponse](res)

    private def willExecuteWebSudoRequest(): Either[WebSudoSessionException, Unit] =
      // The handler given with using rethrows the exception, which lets the caller's catch see it.
      // websudoOrElse discards the returned Either.
      webSudoManager.invokeErr[WebSudoSessionException, Unit](using e => throw e)(
        "willExecuteWebSudoRequest",
        reqInvoker)

    override def enforceWebSudoProtection(): Unit =
      webSudoManager.invoke[Unit]("enforceWebSudoProtection", reqInvoker, resInvoker)
  }

  final class Jakarta private[ee] (
      val req: jakarta.servlet.http.HttpServletRequest,
      val res: jakarta.servlet.http.HttpServletResponse,
      val webSudoManager: Invoker[WebSudoManager]
  ) extends ServletWrapper {

    private val reqInvoker = Invoker.tagged[jakarta.servlet.http.HttpServletRequest](req)

    override def request: ServletRequest = new ServletRequest.Jakarta(req)
    override def response: ServletResponse = new ServletResponse.Jakarta(res)

    override def websudoOrElse(run: () => Unit, orElse: () => Unit): Unit = {
      try {
        // Same flow as the javax variant, with jakarta request and response types.
        willExecuteWebSudoRequest()
        run()
      } catch {
        case _: WebSudoSessionException => orElse()
      }
    }

    private def resInvoker = Invoker.tagged[jakarta.servlet.http.HttpServletResponse](res)

    private def willExecuteWebSudoRequest() =
      webSudoManager.invokeErr[WebSudoSessionException, Unit](using e => throw e)(
        "willExecuteWebSudoRequest",
        reqInvoker)

    override def enforceWebSudoProtection(): Unit =
      webSudoManager.invoke[Unit]("enforceWebSudoProtection", reqInvoker, resInvoker)
  }
}
