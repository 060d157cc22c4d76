/* Stand-in for SAL's UrlMode: which form of the base URL to answer (here only the canonical one is asked for). */
package com.atlassian.sal.api;

public enum UrlMode { CANONICAL }
