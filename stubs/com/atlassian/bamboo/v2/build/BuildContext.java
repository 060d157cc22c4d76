/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.BuildContext: the build a task runs in. */
package com.atlassian.bamboo.v2.build;

public class BuildContext extends CommonContext {
    private final CurrentBuildResult buildResult;

    public BuildContext(String planKey, String planName, CurrentBuildResult buildResult) {
        super(planKey);
        this.buildResult = buildResult;
    }

    public CurrentBuildResult getBuildResult() {
        return buildResult;
    }
}
