/* Stand-in for SAL's Response: an HTTP answer (status, text, body). */
package com.atlassian.sal.api.net;

public interface Response {
    boolean isSuccessful();

    String getResponseBodyAsString();

    int getStatusCode();

    String getStatusText();
}
