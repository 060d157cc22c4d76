/* Stand-in for Bamboo's com.atlassian.bamboo.variable.CustomVariableContext: the build's variables and their substitution. */
package com.atlassian.bamboo.variable;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomVariableContext {
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{bamboo\\.([^}]+)}");

    private Map<String, String> variables = new HashMap<>();

    /* Replaces each ${bamboo.NAME} of a known variable by its value; unknown ones stay as they are. */
    public String substituteString(String s) {
        if (s == null) {
            return null;
        }
        return VARIABLE.matcher(s).replaceAll(match -> {
            String value = variables.get(match.group(1));
            return Matcher.quoteReplacement(value != null ? value : match.group());
        });
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = new HashMap<>(variables);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
