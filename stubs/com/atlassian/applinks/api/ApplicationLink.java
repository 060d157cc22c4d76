/* Stand-in for applinks' ApplicationLink: a link from this host to another application, with the
 * users who granted it access on their behalf (the OAuth grant of the real product). */
package com.atlassian.applinks.api;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationLink {

    private final String id;
    private final String name;
    private final Class<? extends ApplicationType> type;
    private final URI rpcUrl;
    private final URI displayUrl;
    private final Set<String> authorisedUsers = ConcurrentHashMap.newKeySet();

    public ApplicationLink(String id, String name, Class<? extends ApplicationType> type, URI rpcUrl, URI displayUrl) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.rpcUrl = rpcUrl;
        this.displayUrl = displayUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Class<? extends ApplicationType> getType() {
        return type;
    }

    public URI getRpcUrl() {
        return rpcUrl;
    }

    public URI getDisplayUrl() {
        return displayUrl;
    }

    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return new ApplicationLinkRequestFactory(this);
    }

    /** host/test: the user has granted this link access on their behalf. */
    public void authoriseUser(String username) {
        authorisedUsers.add(username);
    }

    boolean isAuthorised(String username) {
        return username != null && authorisedUsers.contains(username);
    }
}
