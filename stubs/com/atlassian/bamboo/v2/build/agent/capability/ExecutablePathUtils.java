/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.ExecutablePathUtils: executable names per platform. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.Locale;

public class ExecutablePathUtils {
    public static String makeBatchIfOnWindows(String name) {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        return windows ? name + ".bat" : name;
    }
}
