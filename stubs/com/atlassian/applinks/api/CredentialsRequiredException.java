/* Stand-in for applinks' CredentialsRequiredException: the user must first authorise the link at getAuthorisationURI(). */
package com.atlassian.applinks.api;

import java.net.URI;

public class CredentialsRequiredException extends Exception {

    private final URI authorisationUri;

    public CredentialsRequiredException(URI authorisationUri, String message) {
        super(message);
        this.authorisationUri = authorisationUri;
    }

    public URI getAuthorisationURI() {
        return authorisationUri;
    }
}
