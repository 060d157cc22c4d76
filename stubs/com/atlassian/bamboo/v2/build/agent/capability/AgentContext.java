/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.AgentContext: the agent this code runs on. */
package com.atlassian.bamboo.v2.build.agent.capability;

import com.atlassian.bamboo.v2.build.agent.ExecutableBuildAgent;

public class AgentContext {
    private final ExecutableBuildAgent buildAgent;

    public AgentContext(ExecutableBuildAgent buildAgent) {
        this.buildAgent = buildAgent;
    }

    public ExecutableBuildAgent getBuildAgent() {
        return buildAgent;
    }
}
