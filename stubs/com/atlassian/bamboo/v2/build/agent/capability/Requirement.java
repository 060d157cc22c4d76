/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.Requirement: a capability a job needs. */
package com.atlassian.bamboo.v2.build.agent.capability;

public interface Requirement {
    String getKey();

    boolean isRegexMatch();

    String getMatchValue();
}
