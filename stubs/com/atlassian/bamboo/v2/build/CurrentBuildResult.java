/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.CurrentBuildResult: the result of the running build. */
package com.atlassian.bamboo.v2.build;

import java.util.LinkedHashMap;
import java.util.Map;

public class CurrentBuildResult {
    private final Map<String, String> customBuildData = new LinkedHashMap<>();

    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }
}
