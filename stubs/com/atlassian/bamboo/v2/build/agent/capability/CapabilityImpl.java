/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.CapabilityImpl: a key and its value. */
package com.atlassian.bamboo.v2.build.agent.capability;

public class CapabilityImpl implements Capability {
    private final String key;
    private final String value;

    public CapabilityImpl(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
