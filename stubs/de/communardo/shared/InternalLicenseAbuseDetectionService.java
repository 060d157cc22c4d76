/* Stand-in for the licensing library's abuse detection: reports no abuse unless a test's own call
 * (setAbuseDetected) says so. */
package de.communardo.shared;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.upm.api.license.PluginLicenseManager;

public class InternalLicenseAbuseDetectionService implements LicenseAbuseDetectionService {

    private final PluginLicenseManager pluginLicenseManager;
    private final LicenseHandler licenseHandler;
    private final LicenseStateRepository licenseStateRepository;

    private volatile boolean abuseDetected;
    private volatile String infoText;
    private volatile String contactLink;

    public InternalLicenseAbuseDetectionService(PluginLicenseManager pluginLicenseManager,
                                                LicenseHandler licenseHandler,
                                                LicenseStateRepository licenseStateRepository) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.licenseHandler = licenseHandler;
        this.licenseStateRepository = licenseStateRepository;
    }

    @Override
    public boolean isAbuseDetected() {
        return abuseDetected;
    }

    /** The info text while abuse is detected, else null. */
    @Override
    public String getLicenseAbuseInfoText() {
        return abuseDetected ? infoText : null;
    }

    /** The contact link while abuse is detected, else null. */
    @Override
    public String getLicenseAbuseContactLink() {
        return abuseDetected ? contactLink : null;
    }

    /** test: from now on abuse is reported, with this info text and contact link. */
    public void setAbuseDetected(String infoText, String contactLink) {
        this.infoText = infoText;
        this.contactLink = contactLink;
        this.abuseDetected = true;
    }
}
