/* Stand-in for the licensing library's abuse detection: reports no abuse (no test or host sets any). */
package de.communardo.shared;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class InternalLicenseAbuseDetectionService implements LicenseAbuseDetectionService {

    public InternalLicenseAbuseDetectionService(PluginLicenseManager pluginLicenseManager,
                                                LicenseHandler licenseHandler,
                                                LicenseStateRepository licenseStateRepository) {
    }

    @Override
    public boolean isAbuseDetected() {
        return false;
    }

    /** Read only while abuse is detected: never here. */
    @Override
    public String getLicenseAbuseInfoText() {
        return null;
    }

    @Override
    public String getLicenseAbuseContactLink() {
        return null;
    }
}
