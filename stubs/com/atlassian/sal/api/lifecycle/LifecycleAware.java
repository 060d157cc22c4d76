/* Stand-in for SAL's LifecycleAware: told when the plug-in system has started and stops. */
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
