/* Stand-in for the plug-in system's PluginAccessor: looks up installed plug-ins by key. */
package com.atlassian.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /** The installed plug-in with this key, or null. */
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    /** host/test: installs a plug-in. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getKey(), plugin);
    }
}
