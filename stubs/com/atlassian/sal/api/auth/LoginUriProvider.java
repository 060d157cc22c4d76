/* Stand-in for SAL's LoginUriProvider: the host's login page URI that sends the user back afterwards. */
package com.atlassian.sal.api.auth;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LoginUriProvider {

    private final String baseUrl;

    public LoginUriProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** baseUrl/login.action?os_destination=<returnUri, URL-encoded> */
    public URI getLoginUri(URI returnUri) {
        return URI.create(baseUrl + "/login.action?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }
}
