/* Stand-in for Bamboo's com.atlassian.bamboo.task.runtime.RuntimeTaskDataProvider: data computed for a task before it runs. */
package com.atlassian.bamboo.task.runtime;

import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.v2.build.CommonContext;

import java.util.Map;

public interface RuntimeTaskDataProvider {
    Map<String, String> populateRuntimeTaskData(TaskDefinition taskDefinition, CommonContext commonContext);
}
