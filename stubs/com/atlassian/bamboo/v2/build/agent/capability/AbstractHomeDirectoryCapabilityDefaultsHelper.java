/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.AbstractHomeDirectoryCapabilityDefaultsHelper: finds a tool by its home directory. */
package com.atlassian.bamboo.v2.build.agent.capability;

import com.google.common.base.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractHomeDirectoryCapabilityDefaultsHelper implements CapabilityDefaultsHelper {
    public abstract String getExecutableName();

    public abstract String getCapabilityKey();

    public abstract String getEnvHome();

    public abstract String getPosixHome();

    public List<String> getPosixHomes() {
        String posixHome = getPosixHome();
        return posixHome == null ? List.of() : List.of(posixHome);
    }

    public Predicate<File> getValidityPredicate() {
        return file -> true;
    }

    /* Adds the first home holding bin/<executable> that passes the validity predicate. */
    @Override
    public CapabilitySet addDefaultCapabilities(CapabilitySet capabilitySet) {
        String key = getCapabilityKey();
        if (capabilitySet.getCapability(key) != null) {
            return capabilitySet;
        }
        List<String> homes = new ArrayList<>();
        String envHome = getEnvHome();
        if (envHome != null) {
            homes.add(envHome);
        }
        homes.addAll(getPosixHomes());
        for (String home : homes) {
            if (home == null || home.isBlank()) {
                continue;
            }
            File executable = new File(new File(home, "bin"), getExecutableName());
            if (executable.isFile() && getValidityPredicate().apply(executable)) {
                capabilitySet.addCapability(new CapabilityImpl(key, new File(home).getAbsolutePath()));
                break;
            }
        }
        return capabilitySet;
    }
}
