/* Stand-in for the plug-in system's AbstractWebPanel: base of web panels that render HTML from a context map. */
package com.atlassian.plugin.web.model;

import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

public abstract class AbstractWebPanel {

    private final PluginAccessor pluginAccessor;

    public AbstractWebPanel(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public abstract String getHtml(Map<String, Object> context);
}
