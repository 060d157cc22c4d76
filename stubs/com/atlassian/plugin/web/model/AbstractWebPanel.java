/* Stand-in for the plug-in system's AbstractWebPanel: base of web panels that render HTML from a context map. */
package com.atlassian.plugin.web.model;

import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

public abstract class AbstractWebPanel {

    public AbstractWebPanel(PluginAccessor pluginAccessor) {
    }

    public abstract String getHtml(Map<String, Object> context);
}
