/* Stand-in for Bamboo's com.atlassian.bamboo.resultsummary.ResultsSummary: the stored result of one job. */
package com.atlassian.bamboo.resultsummary;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResultsSummary {
    private final String jobKey;
    private final Map<String, String> customBuildData;

    public ResultsSummary(String jobKey, Map<String, String> customBuildData) {
        this.jobKey = jobKey;
        this.customBuildData = customBuildData == null ? new LinkedHashMap<>() : new LinkedHashMap<>(customBuildData);
    }

    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }

    public String getPlanKey() {
        return jobKey;
    }
}
