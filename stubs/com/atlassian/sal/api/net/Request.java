/* Stand-in for SAL's Request: here only its HTTP method kind GET is used. */
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType { GET }
}
