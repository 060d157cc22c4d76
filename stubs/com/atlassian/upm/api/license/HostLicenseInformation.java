/* Stand-in for UPM's HostLicenseInformation: whether the host product runs under a Data Center licence. */
package com.atlassian.upm.api.license;

public class HostLicenseInformation {

    private final boolean dataCenter;

    public HostLicenseInformation(boolean dataCenter) {
        this.dataCenter = dataCenter;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }
}
