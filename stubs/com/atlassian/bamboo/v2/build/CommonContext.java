/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.CommonContext: the plan a build belongs to. */
package com.atlassian.bamboo.v2.build;

public class CommonContext {
    private final String planKey;

    public CommonContext(String planKey) {
        this.planKey = planKey;
    }

    public String getPlanKey() {
        return planKey;
    }
}
