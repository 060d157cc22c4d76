/* Stand-in for the licensing library's LicenseAbuseDetectionService: reports evaluation-licence abuse. */
package de.communardo.shared;

public interface LicenseAbuseDetectionService {
    boolean isAbuseDetected();

    String getLicenseAbuseInfoText();

    String getLicenseAbuseContactLink();
}
