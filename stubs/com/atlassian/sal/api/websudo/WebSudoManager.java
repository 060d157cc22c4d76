/* Stand-in for SAL's WebSudoManager: a request has WebSudo when its session holds
 * "websudo.active" = Boolean.TRUE; otherwise the user is sent to the authenticate page. */
package com.atlassian.sal.api.websudo;

import java.io.IOException;
import java.io.UncheckedIOException;

public class WebSudoManager {

    static final String SESSION_ATTRIBUTE = "websudo.active";

    public WebSudoManager() {
    }

    public void willExecuteWebSudoRequest(javax.servlet.http.HttpServletRequest request) throws WebSudoSessionException {
        javax.servlet.http.HttpSession session = request.getSession(false);
        if (session == null || !Boolean.TRUE.equals(session.getAttribute(SESSION_ATTRIBUTE))) {
            throw new WebSudoSessionException("No WebSudo session for " + request.getRequestURI());
        }
    }

    public void willExecuteWebSudoRequest(jakarta.servlet.http.HttpServletRequest request) throws WebSudoSessionException {
        jakarta.servlet.http.HttpSession session = request.getSession(false);
        if (session == null || !Boolean.TRUE.equals(session.getAttribute(SESSION_ATTRIBUTE))) {
            throw new WebSudoSessionException("No WebSudo session for " + request.getRequestURI());
        }
    }

    public void enforceWebSudoProtection(javax.servlet.http.HttpServletRequest request,
                                         javax.servlet.http.HttpServletResponse response) {
        try {
            response.sendRedirect(authenticateUrl(request.getContextPath(), request.getRequestURI()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void enforceWebSudoProtection(jakarta.servlet.http.HttpServletRequest request,
                                         jakarta.servlet.http.HttpServletResponse response) {
        try {
            response.sendRedirect(authenticateUrl(request.getContextPath(), request.getRequestURI()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String authenticateUrl(String contextPath, String requestUri) {
        return (contextPath == null ? "" : contextPath) + "/authenticate.action?destination=" + requestUri;
    }
}
