/* Stand-in for the OSGi javaconfig OsgiServices: imports come from a registry the host fills;
 * exports are kept in a list of exported services, one registration each. */
package com.atlassian.plugins.osgi.javaconfig;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OsgiServices {

    private static final Map<Class<?>, Object> HOST_SERVICES = new ConcurrentHashMap<>();
    private static final List<Export> EXPORTED = new CopyOnWriteArrayList<>();

    private OsgiServices() {
    }

    /** The host service registered for this type. @throws IllegalStateException when the host has none */
    public static <T> T importOsgiService(Class<T> type) {
        Object service = HOST_SERVICES.get(type);
        if (service == null) {
            throw new IllegalStateException("The host provides no OSGi service " + type.getName());
        }
        return type.cast(service);
    }

    /** host: offers a service to importOsgiService. */
    public static <T> void registerHostService(Class<T> type, T service) {
        HOST_SERVICES.put(type, service);
    }

    /** host: forgets all host services and all exported services. */
    public static void clear() {
        HOST_SERVICES.clear();
        EXPORTED.clear();
    }

    /** Exports the service as the interfaces of the options; Spring takes the registration from the factory bean. */
    public static FactoryBean<ServiceRegistration<?>> exportOsgiService(Object service, ExportOptions options) {
        Export export = new Export(service, options.interfaces());
        EXPORTED.add(export);
        return new FactoryBean<>() {
            @Override
            public ServiceRegistration<?> getObject() {
                return export;
            }

            @Override
            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }
        };
    }

    /** The services currently exported as the given type, in export order. */
    public static List<Object> getExportedServices(Class<?> type) {
        return EXPORTED.stream().filter(e -> e.interfaces.contains(type)).map(e -> e.service).toList();
    }

    /** One exported service; unregister() takes it off the exported list. No service references in this host. */
    private record Export(Object service, List<Class<?>> interfaces) implements ServiceRegistration<Object> {
        @Override
        public ServiceReference<Object> getReference() {
            throw new UnsupportedOperationException("no service references in this host");
        }

        @Override
        public void setProperties(Dictionary<String, ?> properties) {
            throw new UnsupportedOperationException("no service properties in this host");
        }

        @Override
        public void unregister() {
            EXPORTED.remove(this);
        }
    }
}
