/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskState: how a task ended. */
package com.atlassian.bamboo.task;

public enum TaskState {
    SUCCESS, FAILED, ERROR
}
