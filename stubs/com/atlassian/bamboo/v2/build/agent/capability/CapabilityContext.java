/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext: the capabilities at hand. */
package com.atlassian.bamboo.v2.build.agent.capability;

/**
 * An interface in Bamboo; this stub is a concrete class.
 */
public class CapabilityContext {
    private final CapabilitySet capabilitySet;

    public CapabilityContext(CapabilitySet capabilitySet) {
        this.capabilitySet = capabilitySet;
    }

    public CapabilitySet getCapabilitySet() {
        return capabilitySet;
    }

    public String getCapabilityValue(String key) {
        Capability capability = capabilitySet.getCapability(key);
        return capability == null ? null : capability.getValue();
    }
}
