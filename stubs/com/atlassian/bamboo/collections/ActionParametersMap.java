/* Stand-in for Bamboo's com.atlassian.bamboo.collections.ActionParametersMap: the parameters of a submitted form. */
package com.atlassian.bamboo.collections;

import java.util.Map;

/**
 * A class here; Bamboo's ActionParametersMap is an interface.
 */
public class ActionParametersMap {
    private final Map<String, String> parameters;

    public ActionParametersMap(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getString(String key) {
        return parameters.get(key);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(parameters.get(key));
    }
}
