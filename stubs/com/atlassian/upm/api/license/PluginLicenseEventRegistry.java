/* Stand-in for UPM's PluginLicenseEventRegistry: keeps the listeners registered for licence events. */
package com.atlassian.upm.api.license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginLicenseEventRegistry {

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        listeners.add(listener);
    }
}
