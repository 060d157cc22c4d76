/* Stand-in for applinks' ApplicationLinkRequest: a real HTTP request (HttpURLConnection) to the linked
 * application, sent with the header "X-Bamboo-User: <user>" for the user it is made on behalf of. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApplicationLinkRequest {

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    private final Request.MethodType methodType;
    private final URI uri;
    private final String user;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String requestBody;

    ApplicationLinkRequest(Request.MethodType methodType, URI uri, String user) {
        this.methodType = methodType;
        this.uri = uri;
        this.user = user;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The body to send; without a Content-Type header it is sent as application/json (UTF-8). Not sent with GET. */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /** @return the body of a 2xx answer
     *  @throws ResponseException on any other status or when the request cannot be made */
    public String execute() throws ResponseException {
        HttpAnswer answer = send();
        if (!answer.isSuccessful()) {
            throw new ResponseException(methodType + " " + uri + " answered " + answer.getStatusCode() + " "
                    + answer.getStatusText() + ": " + answer.getResponseBodyAsString());
        }
        return answer.getResponseBodyAsString();
    }

    public <T> T executeAndReturn(ReturningResponseHandler<? super Response, T> handler) throws ResponseException {
        return handler.handle(send());
    }

    private HttpAnswer send() throws ResponseException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod(methodType.name());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                connection.setRequestProperty(h.getKey(), h.getValue());
            }
            connection.setRequestProperty("X-Bamboo-User", user);
            boolean sendBody = requestBody != null && methodType != Request.MethodType.GET;
            if (sendBody) {
                if (headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                }
                connection.setDoOutput(true);
                byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            String statusText = connection.getResponseMessage();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            return new HttpAnswer(status, statusText == null ? "" : statusText, body, charsetOf(connection.getContentType()));
        } catch (IOException | IllegalArgumentException e) {
            throw new ResponseException(methodType + " " + uri + " failed: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring("charset=".length()).replace("\"", "").trim());
                    } catch (RuntimeException unknownCharset) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    /** The answer as a SAL Response. */
    private static final class HttpAnswer implements Response {
        private final int status;
        private final String statusText;
        private final byte[] body;
        private final Charset charset;

        HttpAnswer(int status, String statusText, byte[] body, Charset charset) {
            this.status = status;
            this.statusText = statusText;
            this.body = body;
            this.charset = charset;
        }

        @Override
        public boolean isSuccessful() {
            return status >= 200 && status < 300;
        }

        @Override
        public String getResponseBodyAsString() {
            return new String(body, charset);
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getStatusText() {
            return statusText;
        }

        /** String/CharSequence: the body text; byte[]: the raw body; any other type: built with its public (String) constructor. */
        @Override
        public <T> T getEntity(Class<T> entityClass) {
            if (entityClass == String.class || entityClass == CharSequence.class || entityClass == Object.class) {
                return entityClass.cast(getResponseBodyAsString());
            }
            if (entityClass == byte[].class) {
                return entityClass.cast(body.clone());
            }
            try {
                Constructor<T> fromString = entityClass.getConstructor(String.class);
                return fromString.newInstance(getResponseBodyAsString());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot build a " + entityClass.getName() + " from the response body", e);
            }
        }
    }
}
