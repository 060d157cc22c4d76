/* Stand-in for the plug-in system's PluginInformation: here, the plug-in's version. */
package com.atlassian.plugin;

public class PluginInformation {

    private final String version;

    public PluginInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
