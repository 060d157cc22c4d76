/* Stand-in for Bamboo's com.atlassian.bamboo.configuration.ConfigurationMap: a task's configuration as given to the task. */
package com.atlassian.bamboo.configuration;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationMap extends HashMap<String, String> {
    public ConfigurationMap(Map<String, String> values) {
        super(values);
    }

    public boolean getAsBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }
}
