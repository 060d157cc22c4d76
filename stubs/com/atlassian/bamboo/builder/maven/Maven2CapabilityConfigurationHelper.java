/* Stand-in for Bamboo's com.atlassian.bamboo.builder.maven.Maven2CapabilityConfigurationHelper: settings of a Maven capability. */
package com.atlassian.bamboo.builder.maven;

import java.util.Map;

public class Maven2CapabilityConfigurationHelper {
    private final Map<String, String> capabilityConfiguration;

    public Maven2CapabilityConfigurationHelper(Map<String, String> capabilityConfiguration) {
        this.capabilityConfiguration = capabilityConfiguration;
    }

    public boolean isUseLocalRepositoryIsolation() {
        return capabilityConfiguration != null
                && "true".equals(capabilityConfiguration.get("useLocalRepositoryIsolation"));
    }
}
