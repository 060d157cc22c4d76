/* Stand-in for SAL's PluginSettings: a key/value store holding Strings, Lists, Maps or Properties. */
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PluginSettings {

    private final Map<String, Object> values = new HashMap<>();

    public PluginSettings() {
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    /** Stores value under key (null removes it); returns the previous value. */
    public synchronized Object put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        if (value == null) {
            return values.remove(key);
        }
        if (!(value instanceof String || value instanceof List || value instanceof Map || value instanceof Properties)) {
            throw new IllegalArgumentException("Unsupported settings value type " + value.getClass().getName());
        }
        return values.put(key, value);
    }

    public synchronized Object remove(String key) {
        return values.remove(key);
    }
}
