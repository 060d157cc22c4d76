/* Stand-in for Atlassian's Struts text provider (com.atlassian.struts.TextProvider): i18n texts by key. */
package com.atlassian.struts;

public interface TextProvider {
    String getText(String key);

    String getText(String key, String[] args);
}
