/* Stand-in for the OSGi javaconfig OsgiServices: imports come from a registry the host fills;
 * exports are kept in a list of exported services, one registration each. */
package com.atlassian.plugins.osgi.javaconfig;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class OsgiServices {

    private static final Map<Class<?>, Object> HOST_SERVICES = new ConcurrentHashMap<>();
    private static final List<Registration> EXPORTED = new CopyOnWriteArrayList<>();
    private static final AtomicLong NEXT_SERVICE_ID = new AtomicLong(1);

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

    /** host: offers a service to importOsgiService (replacing an earlier one of the same type). */
    public static <T> void registerHostService(Class<T> type, T service) {
        HOST_SERVICES.put(type, type.cast(java.util.Objects.requireNonNull(service, "service")));
    }

    /** host: forgets all host services and all exported services. */
    public static void clear() {
        HOST_SERVICES.clear();
        EXPORTED.clear();
    }

    /**
     * Exports the service as the interfaces of the options (as its own class when none are given).
     * @throws IllegalArgumentException when the service does not implement one of them
     */
    public static FactoryBean<ServiceRegistration<?>> exportOsgiService(Object service, ExportOptions options) {
        java.util.Objects.requireNonNull(service, "service");
        List<Class<?>> interfaces = options == null || options.interfaces().isEmpty()
                ? List.of(service.getClass()) : options.interfaces();
        for (Class<?> i : interfaces) {
            if (!i.isInstance(service)) {
                throw new IllegalArgumentException(service.getClass().getName() + " is not a " + i.getName());
            }
        }
        Registration registration = new Registration(service, interfaces, NEXT_SERVICE_ID.getAndIncrement());
        EXPORTED.add(registration);
        return new FactoryBean<ServiceRegistration<?>>() {
            @Override
            public ServiceRegistration<?> getObject() {
                return registration;
            }

            @Override
            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }

            @Override
            public boolean isSingleton() {
                return true;
            }
        };
    }

    /** The services currently exported as the given type, in export order. */
    public static List<Object> getExportedServices(Class<?> type) {
        List<Object> result = new ArrayList<>();
        for (Registration r : EXPORTED) {
            if (r.interfaces.contains(type)) {
                result.add(r.service);
            }
        }
        return result;
    }

    /** One exported service; unregister() takes it off the exported list. */
    private static final class Registration implements ServiceRegistration<Object>, ServiceReference<Object> {
        private final Object service;
        private final List<Class<?>> interfaces;
        private final Hashtable<String, Object> properties = new Hashtable<>();

        Registration(Object service, List<Class<?>> interfaces, long serviceId) {
            this.service = service;
            this.interfaces = interfaces;
            String[] names = interfaces.stream().map(Class::getName).toArray(String[]::new);
            properties.put("objectClass", names);
            properties.put("service.id", serviceId);
        }

        private boolean registered() {
            return EXPORTED.contains(this);
        }

        @Override
        public ServiceReference<Object> getReference() {
            if (!registered()) {
                throw new IllegalStateException("Service already unregistered");
            }
            return this;
        }

        @Override
        public void setProperties(Dictionary<String, ?> newProperties) {
            if (!registered()) {
                throw new IllegalStateException("Service already unregistered");
            }
            Object objectClass = properties.get("objectClass");
            Object serviceId = properties.get("service.id");
            properties.clear();
            if (newProperties != null) {
                for (Enumeration<String> keys = newProperties.keys(); keys.hasMoreElements(); ) {
                    String key = keys.nextElement();
                    properties.put(key, newProperties.get(key));
                }
            }
            properties.put("objectClass", objectClass);
            properties.put("service.id", serviceId);
        }

        @Override
        public void unregister() {
            if (!EXPORTED.remove(this)) {
                throw new IllegalStateException("Service already unregistered");
            }
        }

        @Override
        public Object getProperty(String key) {
            return properties.get(key);
        }

        @Override
        public String[] getPropertyKeys() {
            return Collections.list(properties.keys()).toArray(new String[0]);
        }

        /** No bundles in this host. */
        @Override
        public Bundle getBundle() {
            return null;
        }

        @Override
        public Bundle[] getUsingBundles() {
            return null;
        }

        @Override
        public boolean isAssignableTo(Bundle bundle, String className) {
            return true;
        }

        @Override
        public int compareTo(Object other) {
            long mine = (Long) properties.get("service.id");
            long theirs = (Long) ((Registration) other).properties.get("service.id");
            return Long.compare(theirs, mine);
        }

        @Override
        public Dictionary<String, Object> getProperties() {
            return new Hashtable<>(properties);
        }

        @Override
        public <A> A adapt(Class<A> type) {
            return null;
        }
    }
}
