/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.CapabilityConfigurationManager: extra settings per capability. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CapabilityConfigurationManager {
    private final Map<String, Map<String, String>> configurations = new ConcurrentHashMap<>();

    public Map<String, String> getConfiguration(String capabilityKey) {
        return configurations.get(capabilityKey);
    }

    public void setConfiguration(String capabilityKey, Map<String, String> configuration) {
        configurations.put(capabilityKey, new HashMap<>(configuration));
    }
}
