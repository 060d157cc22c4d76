/*
 * Holds the collaborators a Bitbucket servlet wrapper needs: a login URI provider, reflective
 * invokers for web sudo and XSRF tokens, and a nav builder. There is one concrete class for the
 * Jakarta servlet API and one for the Javax API. Each class's bundle method pairs a base servlet
 * wrapper with a service of the same API and returns the matching ServletWrapper variant.
 */
package ch.callavan.bitbucket.dc.servlets

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.dc.reflection.Invoker
import ch.callavan.atlassian.dc.reflection.Invoker.Type.InvokerAudit
import ch.callavan.utils.tag.@@
import com.atlassian.bitbucket.nav.NavBuilder
import com.atlassian.sal.api.auth.LoginUriProvider
import com.atlassian.sal.api.websudo.WebSudoManager
import com.atlassian.sal.api.xsrf.{XsrfTokenAccessor, XsrfTokenValidator}

//noinspection ScalaUnusedExpression,TypeAnnotation
object ServletWrapperService {

  final class Jakarta(
    val loginUriProvider: LoginUriProvider,
    val webSudoManager: Invoker[WebSudoManager] @@ InvokerAudit,
    val xsrfTokenAccessor: Invoker[XsrfTokenAccessor] @@ InvokerAudit,
    val xsrfTokenValidator: Invoker[XsrfTokenValidator] @@ InvokerAudit,
    val navBuilder: NavBuilder,
  ) extends ch.callavan.utils.ee.ServletWrapperService.Jakarta with ServletWrapperService {

    /**
     * Builds a Jakarta wrapper from the given service, not from this instance.
     */
    def bundle(
      base: ch.callavan.utils.ee.ServletWrapper.Jakarta,
      service: ServletWrapperService.Jakarta,
    ): ServletWrapper = new ServletWrapper.Jakarta(base, service)
  }

  final class Javax(
    val loginUriProvider: LoginUriProvider,
    val webSudoManager: Invoker[WebSudoManager] @@ InvokerAudit,
    val xsrfTokenAccessor: Invoker[XsrfTokenAccessor] @@ InvokerAudit,
    val xsrfTokenValidator: Invoker[XsrfTokenValidator] @@ InvokerAudit,
    val navBuilder: NavBuilder,
  ) extends ch.callavan.utils.ee.ServletWrapperService.Javax with ServletWrapperService {

    def bundle(
      base: ch.callavan.utils.ee.ServletWrapper.Javax,
      service: ServletWrapperService.Javax,
    ): ServletWrapper = new ServletWrapper.Javax(base, service)
  }

}

/**
 * This is the common supertype, so code can handle either service as a producer of ServletWrapper.
 */
trait ServletWrapperService
  extends ch.callavan.utils.ee.ServletWrapperService[ServletWrapper]
    with Logging
