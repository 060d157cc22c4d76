/* Stand-in for SAL's ApplicationProperties: the host's base URL and product version. */
package com.atlassian.sal.api;

public class ApplicationProperties {

    private final String baseUrl;
    private final String version;

    /** @param baseUrl absolute base URL of the host, e.g. "http://localhost:8085" */
    public ApplicationProperties(String baseUrl, String version) {
        this.baseUrl = baseUrl;
        this.version = version;
    }

    public String getBaseUrl(UrlMode urlMode) {
        return baseUrl;
    }

    public String getVersion() {
        return version;
    }
}
