/* Stand-in for Bamboo's com.atlassian.bamboo.plugins.maven.task.Maven2Config: settings of the Maven 2 task. */
package com.atlassian.bamboo.plugins.maven.task;

import com.atlassian.bamboo.v2.build.agent.capability.ExecutablePathUtils;

public class Maven2Config {
    public static String getExecutableName() {
        return ExecutablePathUtils.makeBatchIfOnWindows("mvn");
    }
}
