/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.CapabilityDefaultsHelper: detects capabilities of an agent. */
package com.atlassian.bamboo.v2.build.agent.capability;

public interface CapabilityDefaultsHelper {
    CapabilitySet addDefaultCapabilities(CapabilitySet capabilitySet);
}
