/* Stand-in for Bamboo's com.atlassian.bamboo.utils.SystemProperty: a setting read from system properties or the environment. */
package com.atlassian.bamboo.utils;

public class SystemProperty {
    public static final SystemProperty MAVEN2_HOME = new SystemProperty(false, "MAVEN2_HOME", "M2_HOME");
    /* Falls back to java.io.tmpdir, so it always has a value. */
    public static final SystemProperty BUILD_PARENT_JAVA_IO_TMPDIR = new SystemProperty(false, "bamboo.build.parent.tmpdir", "java.io.tmpdir");

    private final String[] names;

    /* isBoolean only mirrors the real signature; values are read as strings. */
    public SystemProperty(boolean isBoolean, String... names) {
        this.names = names;
    }

    /* The first of the names set as a system property, else as an environment variable, else null. */
    public String getValue() {
        for (String name : names) {
            String value = System.getProperty(name, System.getenv(name));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean exists() {
        return getValue() != null;
    }
}
