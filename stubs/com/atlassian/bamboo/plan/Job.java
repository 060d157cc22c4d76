/* Stand-in for Bamboo's job of a plan (com.atlassian.bamboo.plan.Job): a job and its tasks. */
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.task.TaskDefinition;

import java.util.ArrayList;
import java.util.List;

public class Job {
    private final String key;
    private final List<TaskDefinition> taskDefinitions = new ArrayList<>();

    public Job(String key, String name) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<TaskDefinition> getTaskDefinitions() {
        return taskDefinitions;
    }

    public void addTaskDefinition(TaskDefinition taskDefinition) {
        taskDefinitions.add(taskDefinition);
    }
}
