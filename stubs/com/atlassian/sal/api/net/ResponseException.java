/* Stand-in for SAL's ResponseException: a request failed. */
package com.atlassian.sal.api.net;

public class ResponseException extends Exception {
    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
