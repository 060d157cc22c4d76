/* Stand-in for Bamboo's com.atlassian.bamboo.admin.configuration.AdministrationConfigurationService: server settings (unused here). */
package com.atlassian.bamboo.admin.configuration;

public class AdministrationConfigurationService {
}
