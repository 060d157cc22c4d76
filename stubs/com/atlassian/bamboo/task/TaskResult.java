/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskResult: the outcome of one task run. */
package com.atlassian.bamboo.task;

public class TaskResult {
    private final TaskContext taskContext;
    private final TaskState taskState;

    public TaskResult(TaskContext taskContext, TaskState taskState) {
        this.taskContext = taskContext;
        this.taskState = taskState;
    }

    public TaskState getTaskState() {
        return taskState;
    }

    public TaskContext getTaskContext() {
        return taskContext;
    }
}
