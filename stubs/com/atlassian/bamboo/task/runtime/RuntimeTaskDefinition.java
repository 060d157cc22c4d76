/* Stand-in for Bamboo's com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition: a task definition with its runtime data. */
package com.atlassian.bamboo.task.runtime;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.HashMap;
import java.util.Map;

public class RuntimeTaskDefinition {
    private final TaskDefinition taskDefinition;
    private final Map<String, String> runtimeContext;

    public RuntimeTaskDefinition(TaskDefinition taskDefinition, Map<String, String> runtimeContext) {
        this.taskDefinition = taskDefinition;
        this.runtimeContext = runtimeContext == null ? new HashMap<>() : new HashMap<>(runtimeContext);
    }

    public Map<String, String> getConfiguration() {
        return taskDefinition.getConfiguration();
    }

    public Map<String, String> getRuntimeContext() {
        return runtimeContext;
    }
}
