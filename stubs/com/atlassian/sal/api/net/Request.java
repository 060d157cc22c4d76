/* Stand-in for SAL's Request: here only its HTTP method kinds are used. */
package com.atlassian.sal.api.net;

public interface Request {
    enum MethodType { GET, POST, PUT, DELETE }
}
