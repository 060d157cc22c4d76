/* Stand-in for Bamboo's com.atlassian.bamboo.v2.build.agent.capability.AbstractHomeDirectoryCapabilityDefaultsHelper: finds a tool by its home directory. */
package com.atlassian.bamboo.v2.build.agent.capability;

import com.google.common.base.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractHomeDirectoryCapabilityDefaultsHelper implements CapabilityDefaultsHelper {
    public abstract String getExecutableName();

    public abstract String getCapabilityKey();

    public abstract String getEnvHome();

    public abstract String getPosixHome();

    public List<String> getPosixHomes() {
        return Arrays.asList(getPosixHome());
    }

    public Predicate<File> getValidityPredicate() {
        return file -> true;
    }

    /* Adds the first home (the environment's, then the POSIX ones) holding bin/<executable> that passes the
     * validity predicate, unless the set has the capability already. */
    @Override
    public CapabilitySet addDefaultCapabilities(CapabilitySet capabilitySet) {
        if (capabilitySet.getCapability(getCapabilityKey()) != null) {
            return capabilitySet;
        }
        List<String> homes = new ArrayList<>(getPosixHomes());
        homes.add(0, getEnvHome());
        for (String home : homes) {
            File executable = new File(home, "bin/" + getExecutableName());
            if (home != null && executable.isFile() && getValidityPredicate().apply(executable)) {
                capabilitySet.addCapability(new CapabilityImpl(getCapabilityKey(), new File(home).getAbsolutePath()));
                break;
            }
        }
        return capabilitySet;
    }
}
