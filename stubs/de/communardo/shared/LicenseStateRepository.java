/* Stand-in for the licensing library's LicenseStateRepository: where licence state would be kept, in the
 * host's plug-in settings; the plug-in only builds it and passes it on. */
package de.communardo.shared;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class LicenseStateRepository {

    public LicenseStateRepository(PluginSettingsFactory pluginSettingsFactory) {
    }
}
