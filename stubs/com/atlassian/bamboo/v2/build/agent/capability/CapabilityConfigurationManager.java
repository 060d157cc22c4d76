/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.CapabilityConfigurationManager: extra settings
 * per capability; the agents of this host have none. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.Map;

public class CapabilityConfigurationManager {
    /* The settings of the capability: null, none are kept here. */
    public Map<String, String> getConfiguration(String capabilityKey) {
        return null;
    }
}
