/* Stand-in for Bamboo's com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition: a task definition with its runtime data. */
package com.atlassian.bamboo.task.runtime;

import java.util.Map;

public interface RuntimeTaskDefinition {
    Map<String, String> getConfiguration();

    Map<String, String> getRuntimeContext();
}
