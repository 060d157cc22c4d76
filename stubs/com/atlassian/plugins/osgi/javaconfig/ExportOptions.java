/* Stand-in for the OSGi javaconfig ExportOptions: the interfaces a service is exported as. */
package com.atlassian.plugins.osgi.javaconfig;

import java.util.List;

public final class ExportOptions {

    private final List<Class<?>> interfaces;

    private ExportOptions(List<Class<?>> interfaces) {
        this.interfaces = interfaces;
    }

    public static ExportOptions as(Class<?>... interfaces) {
        return new ExportOptions(List.of(interfaces));
    }

    List<Class<?>> interfaces() {
        return interfaces;
    }
}
