/* Stand-in for the plug-in system's Plugin: an installed plug-in, its key and information. */
package com.atlassian.plugin;

public class Plugin {

    private final String key;
    private final PluginInformation pluginInformation;

    public Plugin(String key, PluginInformation pluginInformation) {
        this.key = key;
        this.pluginInformation = pluginInformation;
    }

    public String getKey() {
        return key;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }
}
