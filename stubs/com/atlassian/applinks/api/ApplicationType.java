/* Stand-in for applinks' ApplicationType: marks the kind of application a link points to. */
package com.atlassian.applinks.api;

public interface ApplicationType {
}
