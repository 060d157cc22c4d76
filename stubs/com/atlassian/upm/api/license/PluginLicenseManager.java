/* Stand-in for UPM's PluginLicenseManager: answers "no licence" until a test sets one. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {

    private volatile PluginLicense license;

    public PluginLicenseManager() {
    }

    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return current == null ? Option.none() : Option.some(current);
    }

    /** test: installs a licence (null removes it again). */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }
}
