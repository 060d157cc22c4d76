/* Stand-in for UPM's PluginLicenseManager: answers "no licence" until a test sets one. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {

    private volatile PluginLicense license;

    public Option<PluginLicense> getLicense() {
        return license == null ? Option.none() : Option.some(license);
    }

    /** test: installs a licence. */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
