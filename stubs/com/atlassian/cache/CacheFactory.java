/* Stand-in for Atlassian's CacheFactory: the host cache service; the Bamboo plug-in only receives it. */
package com.atlassian.cache;

public class CacheFactory {
}
