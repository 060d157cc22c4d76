/* Stand-in for SAL's WebSudoManager: a request has WebSudo when its session holds
 * "websudo.active" = Boolean.TRUE; otherwise the user is sent to the authenticate page.
 * The plug-in calls it on the javax and on the Jakarta servlet API. */
package com.atlassian.sal.api.websudo;

import java.io.IOException;

public class WebSudoManager {

    public void willExecuteWebSudoRequest(javax.servlet.http.HttpServletRequest request) throws WebSudoSessionException {
        javax.servlet.http.HttpSession session = request.getSession(false);
        check(session != null && Boolean.TRUE.equals(session.getAttribute("websudo.active")));
    }

    public void willExecuteWebSudoRequest(jakarta.servlet.http.HttpServletRequest request) throws WebSudoSessionException {
        jakarta.servlet.http.HttpSession session = request.getSession(false);
        check(session != null && Boolean.TRUE.equals(session.getAttribute("websudo.active")));
    }

    private static void check(boolean webSudo) throws WebSudoSessionException {
        if (!webSudo) {
            throw new WebSudoSessionException("No WebSudo session");
        }
    }

    public void enforceWebSudoProtection(javax.servlet.http.HttpServletRequest request,
                                         javax.servlet.http.HttpServletResponse response) throws IOException {
        response.sendRedirect("/authenticate.action?destination=" + request.getRequestURI());
    }

    public void enforceWebSudoProtection(jakarta.servlet.http.HttpServletRequest request,
                                         jakarta.servlet.http.HttpServletResponse response) throws IOException {
        response.sendRedirect("/authenticate.action?destination=" + request.getRequestURI());
    }
}
