/* Stand-in for applinks' ApplicationLinkService: the application links the host knows. */
package com.atlassian.applinks.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationLinkService {

    private final List<ApplicationLink> links = new CopyOnWriteArrayList<>();

    public ApplicationLinkService() {
    }

    /** The links of the given type (or a subtype), in the order they were added. */
    public Iterable<ApplicationLink> getApplicationLinks(Class<? extends ApplicationType> type) {
        List<ApplicationLink> result = new ArrayList<>();
        for (ApplicationLink link : links) {
            if (type.isAssignableFrom(link.getType())) {
                result.add(link);
            }
        }
        return result;
    }

    /** The first link of the given type, or null. */
    public ApplicationLink getPrimaryApplicationLink(Class<? extends ApplicationType> type) {
        for (ApplicationLink link : getApplicationLinks(type)) {
            return link;
        }
        return null;
    }

    /** host/test */
    public void addApplicationLink(ApplicationLink link) {
        links.add(link);
    }
}
