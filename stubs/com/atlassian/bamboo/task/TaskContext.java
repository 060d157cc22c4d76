/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskContext: the context a task runs in. */
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.v2.build.BuildContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Bamboo's TaskContext is an interface that the server implements; this stub is a concrete class
 * whose getters return the constructor's values, and it copies the runtime map once at
 * construction.
 */
public class TaskContext {
    private final long id;
    private final String pluginKey;
    private final ConfigurationMap configurationMap;
    private final BuildLogger buildLogger;
    private final File workingDirectory;
    private final File rootDirectory;
    private final Map<String, String> runtimeTaskContext;
    private final BuildContext buildContext;

    public TaskContext(long id, String pluginKey, ConfigurationMap configurationMap, BuildLogger buildLogger,
                       File workingDirectory, File rootDirectory, Map<String, String> runtimeTaskContext,
                       BuildContext buildContext) {
        this.id = id;
        this.pluginKey = pluginKey;
        this.configurationMap = configurationMap;
        this.buildLogger = buildLogger;
        this.workingDirectory = workingDirectory;
        this.rootDirectory = rootDirectory;
        this.runtimeTaskContext = new HashMap<>(runtimeTaskContext);
        this.buildContext = buildContext;
    }

    public long getId() {
        return id;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public ConfigurationMap getConfigurationMap() {
        return configurationMap;
    }

    public BuildLogger getBuildLogger() {
        return buildLogger;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public File getRootDirectory() {
        return rootDirectory;
    }

    public Map<String, String> getRuntimeTaskContext() {
        return runtimeTaskContext;
    }

    public BuildContext getBuildContext() {
        return buildContext;
    }
}
