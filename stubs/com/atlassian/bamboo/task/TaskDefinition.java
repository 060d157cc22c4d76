/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskDefinition: a task as configured in a job. */
package com.atlassian.bamboo.task;

import java.util.HashMap;
import java.util.Map;

/**
 * An interface in Bamboo; this stub is a class holding a copied configuration.
 */
public class TaskDefinition {
    private final long id;
    private final String pluginKey;
    private final Map<String, String> configuration;

    public TaskDefinition(long id, String pluginKey, Map<String, String> configuration) {
        this.id = id;
        this.pluginKey = pluginKey;
        this.configuration = new HashMap<>(configuration);
    }

    public long getId() {
        return id;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }
}
