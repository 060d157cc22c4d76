/* Stand-in for the licensing library's InternalLicenseListener: registers itself for licence events. */
package de.communardo.shared;

import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class InternalLicenseListener {

    public InternalLicenseListener(PluginLicenseEventRegistry registry,
                                   PluginLicenseManager pluginLicenseManager,
                                   InternalLicenseAbuseDetectionService abuseDetectionService) {
        registry.register(this);
    }
}
