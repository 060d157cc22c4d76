/* Stand-in for SAL's UrlMode: which form of the base URL to answer. */
package com.atlassian.sal.api;

public enum UrlMode { CANONICAL, ABSOLUTE, RELATIVE, AUTO }
