/* Stand-in for SAL's ReturningResponseHandler: turns a response into a result. */
package com.atlassian.sal.api.net;

public interface ReturningResponseHandler<R extends Response, T> {
    T handle(R response) throws ResponseException;
}
