/* Stand-in for Bamboo's ImpersonationService: runs a callable as a given user by setting a
 * thread-local current user, which the application-link stand-in checks. */
package com.atlassian.bamboo.applinks;

import java.util.concurrent.Callable;

public class ImpersonationService {

    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    /** The returned callable sets the current user while the given one runs, then restores the previous one. */
    public <T> Callable<T> runAsUser(String username, Callable<T> callable) {
        return () -> {
            String previous = CURRENT_USER.get();
            CURRENT_USER.set(username);
            try {
                return callable.call();
            } finally {
                CURRENT_USER.set(previous);
            }
        };
    }

    /** The user the current thread runs as, or null outside runAsUser. */
    public static String getCurrentUser() {
        return CURRENT_USER.get();
    }
}
