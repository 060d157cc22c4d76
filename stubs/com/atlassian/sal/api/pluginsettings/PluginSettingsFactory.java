/* Stand-in for SAL's PluginSettingsFactory: hands out the one global settings store of this host. */
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {

    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettingsFactory() {
    }

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
