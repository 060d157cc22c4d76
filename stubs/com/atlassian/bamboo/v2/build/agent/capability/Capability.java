/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.Capability: something an agent offers. */
package com.atlassian.bamboo.v2.build.agent.capability;

public interface Capability {
    String getKey();

    String getValue();
}
