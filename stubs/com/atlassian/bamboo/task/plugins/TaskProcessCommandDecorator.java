/* Stand-in for Bamboo's com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator: rewrites a task's command line. */
package com.atlassian.bamboo.task.plugins;

import com.atlassian.bamboo.task.TaskContext;

import java.util.List;

public interface TaskProcessCommandDecorator {
    List<String> decorate(TaskContext taskContext, List<String> command);
}
