/* Stand-in for SAL's LicenseHandler: the host licence service; the plug-in only passes it on. */
package com.atlassian.sal.api.license;

public class LicenseHandler {
}
