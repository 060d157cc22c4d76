/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet: the capabilities of an agent. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An interface in Bamboo; this stub is a class over a map.
 */
public class CapabilitySet {
    private final Map<String, Capability> capabilities = new LinkedHashMap<>();

    public void addCapability(Capability capability) {
        capabilities.put(capability.getKey(), capability);
    }

    public Capability getCapability(String key) {
        return capabilities.get(key);
    }

    public Collection<Capability> getCapabilities() {
        return capabilities.values();
    }

    /** host */
    public void removeCapability(String key) {
        capabilities.remove(key);
    }
}
