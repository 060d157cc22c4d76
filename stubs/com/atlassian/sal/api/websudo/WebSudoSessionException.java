/* Stand-in for SAL's WebSudoSessionException: the request has no active WebSudo (admin re-login) session. */
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
    public WebSudoSessionException(String message) {
        super(message);
    }
}
