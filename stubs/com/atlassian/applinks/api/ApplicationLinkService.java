/* Stand-in for applinks' ApplicationLinkService: the application links the host knows. */
package com.atlassian.applinks.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationLinkService {

    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();

    /** The links of the given type, in the order they were added. */
    public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
        return links.stream().filter(link -> link.getType() == type).toList();
    }

    /** The first link of the given type, or null. */
    public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type) {
        return links.stream().filter(link -> link.getType() == type).findFirst().orElse(null);
    }

    /** host/test */
    public void addApplicationLink(ApplicationLink link) {
        links.add(link);
    }
}
