/* Stand-in for Bamboo's com.atlassian.bamboo.resultsummary.ResultsSummary: the stored result of one job. */
package com.atlassian.bamboo.resultsummary;

import java.util.Map;

public class ResultsSummary {
    private final Map<String, String> customBuildData;

    public ResultsSummary(String jobKey, Map<String, String> customBuildData) {
        this.customBuildData = customBuildData;
    }

    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }
}
