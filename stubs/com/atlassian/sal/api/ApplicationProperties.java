/* Stand-in for SAL's ApplicationProperties: the host's base URL and product version. */
package com.atlassian.sal.api;

import java.net.URI;

public class ApplicationProperties {

    private final String baseUrl;
    private final String version;

    /** @param baseUrl absolute base URL of the host, e.g. "http://localhost:8085/bamboo" */
    public ApplicationProperties(String baseUrl, String version) {
        this.baseUrl = stripTrailingSlash(baseUrl);
        this.version = version;
    }

    /** CANONICAL, ABSOLUTE and AUTO (no request in this host) give the absolute URL; RELATIVE its path ("" at the root). */
    public String getBaseUrl(UrlMode urlMode) {
        if (urlMode == UrlMode.RELATIVE) {
            String path = URI.create(baseUrl).getRawPath();
            return path == null ? "" : stripTrailingSlash(path);
        }
        return baseUrl;
    }

    public String getVersion() {
        return version;
    }

    private static String stripTrailingSlash(String s) {
        String r = s;
        while (r.endsWith("/")) {
            r = r.substring(0, r.length() - 1);
        }
        return r;
    }
}
