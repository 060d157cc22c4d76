/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskResult: the outcome of one task run. */
package com.atlassian.bamboo.task;

public class TaskResult {
    private final TaskState taskState;

    TaskResult(TaskState taskState) {
        this.taskState = taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }
}
