/* Stand-in for Bamboo's com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport: labels offered in task forms. */
package com.atlassian.bamboo.ww2.actions.build.admin.create;

import com.atlassian.bamboo.v2.build.agent.capability.CapabilityContext;

import java.util.List;

public class UIConfigSupport {
    private final CapabilityContext capabilityContext;

    public UIConfigSupport(CapabilityContext capabilityContext) {
        this.capabilityContext = capabilityContext;
    }

    public List<String> getJdkLabels() {
        return getExecutableLabels("system.jdk");
    }

    /* The labels L of the capabilities "<capabilityKeyPrefix>.L". */
    public List<String> getExecutableLabels(String capabilityKeyPrefix) {
        String prefix = capabilityKeyPrefix + ".";
        return capabilityContext.getCapabilitySet().getCapabilities().stream().map(c -> c.getKey())
                .filter(key -> key.startsWith(prefix)).map(key -> key.substring(prefix.length())).toList();
    }
}
