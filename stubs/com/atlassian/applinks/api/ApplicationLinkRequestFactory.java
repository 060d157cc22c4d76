/* Stand-in for applinks' ApplicationLinkRequestFactory: creates requests to the linked application on
 * behalf of the current (impersonated) user; refuses when that user has not authorised the link. */
package com.atlassian.applinks.api;

import com.atlassian.bamboo.applinks.ImpersonationService;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.net.Request;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ApplicationLinkRequestFactory {

    private final ApplicationLink link;

    ApplicationLinkRequestFactory(ApplicationLink link) {
        this.link = link;
    }

    /**
     * @param url relative to the link's rpcUrl, e.g. "/rest/api/1.0/projects"
     * @throws CredentialsRequiredException when no user is current or the current user has not authorised the link
     */
    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        String user = ImpersonationService.getCurrentUser();
        if (!link.isAuthorised(user)) {
            throw new CredentialsRequiredException(authorisationUri(),
                    (user == null ? "No current user" : "User " + user + " has not authorised")
                            + " the application link " + link.getName() + " (" + link.getId() + ")");
        }
        return new ApplicationLinkRequest(methodType, resolve(url), user);
    }

    private URI resolve(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return URI.create(url);
        }
        String base = link.getRpcUrl().toString();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return URI.create(base + (url.startsWith("/") ? url : "/" + url));
    }

    /** <bamboo base>/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID=<id>; the base comes
     *  from the host's ApplicationProperties service, relative to the host root when the host has none. */
    private URI authorisationUri() {
        String base = "";
        try {
            base = OsgiServices.importOsgiService(ApplicationProperties.class).getBaseUrl(UrlMode.CANONICAL);
        } catch (IllegalStateException noHostService) {
            // no ApplicationProperties registered by the host: keep the URI relative to the host root
        }
        return URI.create(base + "/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID="
                + URLEncoder.encode(link.getId(), StandardCharsets.UTF_8));
    }
}
