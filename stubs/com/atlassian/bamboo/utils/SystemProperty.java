/* Stand-in for Bamboo's com.atlassian.bamboo.utils.SystemProperty: a setting read from system properties or the environment. */
package com.atlassian.bamboo.utils;

public class SystemProperty {
    /* java.io.tmpdir as the JVM started, the last resort of BUILD_PARENT_JAVA_IO_TMPDIR. */
    private static final String JVM_TMPDIR = System.getProperty("java.io.tmpdir");

    public static final SystemProperty MAVEN2_HOME = new SystemProperty(false, "MAVEN2_HOME", "M2_HOME");
    public static final SystemProperty BUILD_PARENT_JAVA_IO_TMPDIR =
            new SystemProperty(JVM_TMPDIR, "bamboo.build.parent.tmpdir", "java.io.tmpdir");

    private final String[] names;
    private final String fallback;

    /* isBoolean only mirrors the real signature; values are always read as strings. */
    public SystemProperty(boolean isBoolean, String... names) {
        this(null, names);
    }

    private SystemProperty(String fallback, String... names) {
        this.names = names.clone();
        this.fallback = fallback;
    }

    public String getValue() {
        for (String name : names) {
            String value = System.getProperty(name);
            if (value == null) {
                value = System.getenv(name);
            }
            if (value != null) {
                return value;
            }
        }
        return fallback;
    }

    public boolean exists() {
        return getValue() != null;
    }
}
