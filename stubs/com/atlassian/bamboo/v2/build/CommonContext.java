/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.CommonContext: the plan a build belongs to. */
package com.atlassian.bamboo.v2.build;

public class CommonContext {
    private final String planKey;
    private final String planName;

    public CommonContext(String planKey, String planName) {
        this.planKey = planKey;
        this.planName = planName;
    }

    public String getPlanKey() {
        return planKey;
    }

    public String getPlanName() {
        return planName;
    }
}
