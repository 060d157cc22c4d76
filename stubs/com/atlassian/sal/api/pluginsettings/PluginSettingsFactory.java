/* Stand-in for SAL's PluginSettingsFactory: the host's settings store; the plug-in only passes it on
 * (to the licensing library's LicenseStateRepository). */
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
}
