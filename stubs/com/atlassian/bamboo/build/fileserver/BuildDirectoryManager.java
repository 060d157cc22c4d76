/* Stand-in for Bamboo's com.atlassian.bamboo.build.fileserver.BuildDirectoryManager: where the agent keeps its files. */
package com.atlassian.bamboo.build.fileserver;

public class BuildDirectoryManager {
    private final String applicationHome;

    public BuildDirectoryManager(String applicationHome) {
        this.applicationHome = applicationHome;
    }

    public String getApplicationHome() {
        return applicationHome;
    }
}
