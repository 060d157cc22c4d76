/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl: a requirement, equal by key. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.Objects;

public class RequirementImpl implements Requirement {
    private final String key;
    private final boolean regexMatch;
    private final String matchValue;

    public RequirementImpl(String key, boolean regexMatch, String matchValue) {
        this.key = key;
        this.regexMatch = regexMatch;
        this.matchValue = matchValue;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isRegexMatch() {
        return regexMatch;
    }

    @Override
    public String getMatchValue() {
        return matchValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RequirementImpl && Objects.equals(key, ((RequirementImpl) other).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
