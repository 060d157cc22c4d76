/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskRequirementSupport: the agent requirements of a task. */
package com.atlassian.bamboo.task;

import com.atlassian.bamboo.v2.build.agent.capability.Requirement;

import java.util.Set;

public interface TaskRequirementSupport {
    Set<Requirement> calculateRequirements(TaskDefinition taskDefinition);
}
