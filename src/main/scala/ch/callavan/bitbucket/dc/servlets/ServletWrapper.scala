/*
 * Gives Bitbucket servlets a shared base with two matching variants, Jakarta and Javax, each built
 * from a base servlet wrapper and its matching service. The sealed trait holds the shared logic:
 * login redirect, Soy page rendering, resource contexts, and looking up the repository or project
 * from the request path. Each variant supplies only the parts tied to its servlet API, namely its
 * ServletException type and the XSRF token reading and checking done through reflective invokers.
 * The request and response always come from the base wrapper.
 */
package ch.callavan.bitbucket.dc.servlets

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.dc.reflection.Invoker
import ch.callavan.atlassian.dc.reflection.Invoker.Type.InvokerAudit
import ch.callavan.bitbucket.dc.Utils
import ch.callavan.utils.ee.{ServletRequest, ServletResponse}
import ch.callavan.utils.tag.@@
import com.atlassian.bitbucket.permission.PermissionValidationService
import com.atlassian.bitbucket.project.{Project, ProjectService}
import com.atlassian.bitbucket.repository.{Repository, RepositoryService}
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.AuthorisationException
import com.atlassian.soy.renderer.{SoyException, SoyTemplateRenderer}
import com.atlassian.webresource.api.assembler.{PageBuilderService, RequiredResources}

import java.io.IOException
import scala.jdk.CollectionConverters._

//noinspection ScalaUnusedExpression,TypeAnnotation
object ServletWrapper {

  /**
   * Any AuthorisationException leads to the login redirect, whether it is thrown by the
   * authentication check or later inside authenticatedBlock.
   */
  def ensureAuthenticationOrRedirectToLogin(
      sendRedirectToLogin: () => Unit,
      p: PermissionValidationService,
      authenticatedBlock: () => Unit
  ): Unit = try {
    p.validateAuthenticated()
    authenticatedBlock()
  } catch {
    case _: AuthorisationException => sendRedirectToLogin.apply()
  }

  final class Jakarta(
      val base: ch.callavan.utils.ee.ServletWrapper.Jakarta,
      val service: ServletWrapperService.Jakarta,
  ) extends ServletWrapper {

    import base._

    /**
     * Puts the service in scope as a given, so calls in this class that need the Jakarta service
     * pick it up implicitly.
     */
    given ServletWrapperService.Jakarta = service

    def servletException(t: Throwable): Exception = new jakarta.servlet.ServletException(t)

    /**
     * The request invoker is built once per wrapper, while the response invoker is rebuilt on each
     * call.
     */
    private val reqInvoker: Invoker[jakarta.servlet.http.HttpServletRequest] @@ InvokerAudit =
      Invoker.tagged(req)

    private def resInvoker: Invoker[jakarta.servlet.http.HttpServletResponse] @@ InvokerAudit =
      Invoker.tagged(res)

    /**
     * Fills the template context with the XSRF parameter name from the validator and the token
     * from the accessor. The accessor is called with the request, the response and a flag invoker.
     */
    protected def getXsrfTokenParams: Map[String, Any] = Map(
      "xsrfTokenName" -> service.xsrfTokenValidator.invoke("getXsrfParameterName"),
      "xsrfTokenValue" -> service.xsrfTokenAccessor.invoke[String](
        "getXsrfToken",
        reqInvoker,
        resInvoker,
        new Invoker(true)),
    )

    /**
     * When the form token is invalid, the block never runs and the request is forwarded to the
     * XSRF notification page instead.
     */
    protected def withValidatedXsrfToken(block: => Unit): Unit = {
      val isValid = service.xsrfTokenValidator.invoke[Boolean]("validateFormEncodedToken", reqInvoker)
      if (isValid) block else req.getRequestDispatcher(service.navBuilder.xsrfNotification.buildRelNoContext).forward(req, res)
    }
  }

  /**
   * Has the same behaviour as Jakarta, but for the javax.servlet types.
   */
  final class Javax(
    val base: ch.callavan.utils.ee.ServletWrapper.Javax,
    val service: ServletWrapperService.Javax,
  ) extends ServletWrapper {

    import base._

    given ServletWrapperService.Javax = service

    def servletException(t: Throwable): Exception = new javax.servlet.ServletException(t)

    private val reqInvoker: Invoker[javax.servlet.http.HttpServletRequest] @@ InvokerAudit =
      Invoker.tagged(req)

    private def resInvoker: Invoker[javax.servlet.http.HttpServletResponse] @@ InvokerAudit =
      Invoker.tagged(res)

    protected def getXsrfTokenParams: Map[String, Any] = Map(
      "xsrfTokenName" -> service.xsrfTokenValidator.invoke("getXsrfParameterName"),
      "xsrfTokenValue" -> service.xsrfTokenAccessor.invoke[String](
        "getXsrfToken",
        reqInvoker,
        resInvoker,
        new Invoker(true)),
    )

    protected def withValidatedXsrfToken(block: => Unit): Unit = {
      val isValid = service.xsrfTokenValidator.invoke[Boolean]("validateFormEncodedToken", reqInvoker)
      if (isValid) block else req.getRequestDispatcher(service.navBuilder.xsrfNotification.buildRelNoContext).forward(req, res)
    }
  }

}

sealed trait ServletWrapper extends Logging {

  /**
   * These are left abstract so that each variant can narrow them to its own base and service
   * types.
   */
  val base: ch.callavan.utils.ee.ServletWrapper

  val service: ServletWrapperService

  protected def websudo(run: => Unit): Unit = base.websudo(run)

  protected def servletException(t: Throwable): Exception

  protected def getXsrfTokenParams: Map[String, Any]

  /**
   * Builds the login URI from the current request URI and redirects to it.
   */
  protected def sendRedirectToLogin(): Unit =
    response.sendRedirect(service.getLoginUri(request.getUri).toASCIIString)

  protected def withValidatedXsrfToken(block: => Unit): Unit

  protected def requireContext(context: String)(implicit pageBuilderService: PageBuilderService): RequiredResources =
    pageBuilderService.assembler.resources.requireContext(context)

  /**
   * Renders the named template into the response writer as UTF-8 HTML.
   */
  protected def renderSoy(
      soyTemplateName: String,
      pluginModuleKey: String,
      context: Map[String, Any])(implicit soyTemplateRenderer: SoyTemplateRenderer
  ): Unit = {
    // This must run before getWriter, because the writer takes its charset from the content type.
    response.setContentType("text/html;charset=UTF-8")
    try {
      soyTemplateRenderer.render(
        response.getWriter,
        pluginModuleKey,
        soyTemplateName,
        context.asInstanceOf[Map[String, AnyRef]].asJava,
      )
    } catch {
      case soyException: SoyException =>
        error(s"error rendering $soyTemplateName settings", soyException)
        // If a SoyException wraps an IOException, that IOException is rethrown as is. Every other
        // cause is wrapped in the variant's ServletException.
        soyException.getCause match {
          case ioException: IOException => throw ioException
          case _ => throw servletException(soyException)
        }
    }
  }

  /**
   * Expects a path of the form "/PROJ/repo", which splits to ["", "PROJ", "repo"], so index 1 is
   * the project key and index 2 is the slug. Any other length gives None. Trailing empty parts are
   * dropped, so "/PROJ/repo/" also matches.
   */
  protected def getRepository(implicit repositoryService: RepositoryService, securityService: SecurityService): Option[Repository] = {
    var pathInfo = request.getPathInfo
    if (Option(pathInfo).isEmpty) return None
    pathInfo = if (pathInfo.startsWith("/")) pathInfo.substring(0) else pathInfo

    val pathParts = pathInfo.split("/")
    if (pathParts.length != 3) return None

    // The repository lookup runs inside Utils.executeWithProjectRead. A null result becomes None.
    Utils.executeWithProjectRead({ () =>
      Option(repositoryService.getBySlug(pathParts(1), pathParts(2)))
    })
  }

  /**
   * Expects "/PROJ", which splits to ["", "PROJ"]. A missing path or any other number of parts
   * gives None, and so does a key that is not found.
   */
  protected def getProject(implicit projectService: ProjectService): Option[Project] = {
    var pathInfo = request.getPathInfo
    if (Option(pathInfo).isEmpty) return None
    pathInfo = if (pathInfo.startsWith("/")) pathInfo.substring(0) else pathInfo

    val pathParts = pathInfo.split("/")
    if (pathParts.length != 2) return None

    Option(projectService.getByKey(pathParts(1)))
  }

  // Expose the servlet's request and response to the inheriting scope.

  final protected def request: ServletRequest = base.request

  /**
   * Declared implicit so that members needing a ServletResponse get this one.
   */
  final protected implicit def response: ServletResponse = base.response

}
