/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.ExecutableBuildAgent: the agent that runs builds. */
package com.atlassian.bamboo.v2.build.agent;

public class ExecutableBuildAgent {
    private final long id;

    public ExecutableBuildAgent(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
