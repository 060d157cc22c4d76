/* Stand-in for Bamboo's com.atlassian.bamboo.variable.CustomVariableContext: the build's variables and their substitution. */
package com.atlassian.bamboo.variable;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomVariableContext {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)}");

    private Map<String, String> variables = Map.of();

    /* Replaces each ${bamboo.NAME} of a known variable by its value; unknown ones stay as they are. */
    public String substituteString(String s) {
        return s == null ? null : VARIABLE.matcher(s).replaceAll(match ->
                Matcher.quoteReplacement(variables.getOrDefault(match.group(1), match.group())));
    }

    /** host/test */
    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }
}
