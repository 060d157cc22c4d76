/* Stand-in for applinks' ApplicationLinkRequest: a real HTTP request (HttpURLConnection) to the linked
 * application; the answer goes to the caller's handler as a SAL Response. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class ApplicationLinkRequest {

    private final Request.MethodType methodType;
    private final URI uri;

    ApplicationLinkRequest(Request.MethodType methodType, URI uri) {
        this.methodType = methodType;
        this.uri = uri;
    }

    public <T> T executeAndReturn(ReturningResponseHandler<? super Response, T> handler) throws ResponseException {
        int status;
        String statusText;
        String body;
        try {
            // The connection carries no credentials, request headers or body, unlike the applinks
            // request from an authenticated factory, which signs each call as the user it was made
            // for.
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod(methodType.name());
            status = connection.getResponseCode();
            statusText = connection.getResponseMessage();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ResponseException(methodType + " " + uri + " failed: " + e.getMessage(), e);
        }
        return handler.handle(new Response() {
            @Override
            public boolean isSuccessful() {
                return status >= 200 && status < 300;
            }

            @Override
            public String getResponseBodyAsString() {
                return body;
            }

            @Override
            public int getStatusCode() {
                return status;
            }

            @Override
            public String getStatusText() {
                return statusText;
            }
        });
    }
}
