/* Stand-in for Bamboo's com.atlassian.bamboo.task.TaskException: a task could not run. */
package com.atlassian.bamboo.task;

public class TaskException extends Exception {
    public TaskException(String message) {
        super(message);
    }
}
