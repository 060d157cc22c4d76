/* Stand-in for UPM's PluginLicense: a plug-in licence with the flags it was created with. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import java.time.ZonedDateTime;
import java.util.Optional;

public class PluginLicense {

    private final boolean valid;
    private final LicenseError error;
    private final boolean evaluation;
    private final boolean dataCenter;
    private final boolean maintenanceExpired;
    private final ZonedDateTime expiryDate;

    /** @param error and expiryDate may be null (a valid licence, one without expiry) */
    public PluginLicense(boolean valid, LicenseError error, boolean evaluation, boolean dataCenter,
                         boolean maintenanceExpired, ZonedDateTime expiryDate) {
        this.valid = valid;
        this.error = error;
        this.evaluation = evaluation;
        this.dataCenter = dataCenter;
        this.maintenanceExpired = maintenanceExpired;
        this.expiryDate = expiryDate;
    }

    public boolean isValid() {
        return valid;
    }

    public Option<LicenseError> getError() {
        return error == null ? Option.none() : Option.some(error);
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }

    public boolean isMaintenanceExpired() {
        return maintenanceExpired;
    }

    /** Called by reflection (LicenseChecker). */
    public Optional<ZonedDateTime> getExpiryZonedDate() {
        return Optional.ofNullable(expiryDate);
    }
}
