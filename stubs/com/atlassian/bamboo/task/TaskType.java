/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskType: a task that Bamboo runs in a job. */
package com.atlassian.bamboo.task;

public interface TaskType {
    TaskResult execute(TaskContext taskContext) throws TaskException;
}
