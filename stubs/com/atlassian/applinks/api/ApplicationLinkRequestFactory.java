/* Stand-in for applinks' ApplicationLinkRequestFactory: creates requests to the linked application on
 * behalf of the current (impersonated) user; refuses when that user has not authorised the link. */
package com.atlassian.applinks.api;

import com.atlassian.bamboo.applinks.ImpersonationService;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.net.Request;

import java.net.URI;

public class ApplicationLinkRequestFactory {

    private final ApplicationLink link;

    ApplicationLinkRequestFactory(ApplicationLink link) {
        this.link = link;
    }

    /** @param url relative to the link's rpcUrl, e.g. "/rest/api/1.0/projects" */
    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException {
        String user = ImpersonationService.getCurrentUser();
        if (!link.isAuthorised(user)) {
            throw new CredentialsRequiredException(authorisationUri(),
                    "User " + user + " has not authorised the application link " + link.getName());
        }
        return new ApplicationLinkRequest(methodType, URI.create(link.getRpcUrl() + url));
    }

    /** On the host's base URL, when the host offers its ApplicationProperties. */
    private URI authorisationUri() {
        String base = "";
        try {
            base = OsgiServices.importOsgiService(ApplicationProperties.class).getBaseUrl(UrlMode.CANONICAL);
        } catch (IllegalStateException noHostService) {
            // a test without a host: relative to the host root
        }
        return URI.create(base + "/plugins/servlet/applinks/oauth/login-dance/authorize?applicationLinkID=" + link.getId());
    }
}
