/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskResultBuilder: builds a TaskResult. */
package com.atlassian.bamboo.task;

public class TaskResultBuilder {
    private TaskState taskState = TaskState.SUCCESS;

    /**
     * The task context is ignored in this stub, unlike Bamboo, whose builder keeps it and ties the
     * built result to it.
     */
    public static TaskResultBuilder newBuilder(TaskContext taskContext) {
        return new TaskResultBuilder();
    }

    public TaskResultBuilder success() {
        taskState = TaskState.SUCCESS;
        return this;
    }

    public TaskResultBuilder failed() {
        taskState = TaskState.FAILED;
        return this;
    }

    public TaskResultBuilder failedWithError() {
        taskState = TaskState.ERROR;
        return this;
    }

    public TaskResult build() {
        return new TaskResult(taskState);
    }
}
