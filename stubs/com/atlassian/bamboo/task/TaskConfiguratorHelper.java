/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskConfiguratorHelper: moves task settings between form, config and context. */
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl;

import java.util.Map;
import java.util.Set;

/**
 * A class here, whereas Bamboo's TaskConfiguratorHelper is an interface.
 */
public class TaskConfiguratorHelper {
    public void populateTaskConfigMapWithActionParameters(Map<String, String> config, ActionParametersMap params,
                                                          Iterable<String> keys) {
        for (String key : keys) {
            String value = params.getString(key);
            if (value != null) {
                config.put(key, value.trim());
            }
        }
    }

    public void populateContextWithConfiguration(Map<String, Object> context, TaskDefinition taskDefinition,
                                                 Iterable<String> keys) {
        for (String key : keys) {
            String value = taskDefinition.getConfiguration().get(key);
            if (value != null) {
                context.put(key, value);
            }
        }
    }

    public void addJdkRequirement(Set<Requirement> requirements, TaskDefinition taskDefinition, String cfgJdkLabelKey) {
        String label = taskDefinition.getConfiguration().get(cfgJdkLabelKey);
        if (label != null && !label.isBlank()) {
            requirements.add(new RequirementImpl("system.jdk." + label, true, ".*"));
        }
    }
}
