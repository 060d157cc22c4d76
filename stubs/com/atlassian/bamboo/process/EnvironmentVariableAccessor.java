/* Stand-in for Bamboo's com.atlassian.bamboo.process.EnvironmentVariableAccessor: reads environment variables. */
package com.atlassian.bamboo.process;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentVariableAccessor {

    /* Splits e.g. A=1 B="x y" into {A=1, B=x y}; quotes group words and are dropped. */
    public Map<String, String> splitEnvironmentAssignments(String assignments) {
        Map<String, String> result = new LinkedHashMap<>();
        if (assignments == null) {
            return result;
        }
        StringBuilder token = new StringBuilder();
        boolean inToken = false;
        char quote = 0;
        for (char c : assignments.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    token.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inToken = true;
            } else if (Character.isWhitespace(c)) {
                if (inToken) {
                    putAssignment(result, token.toString());
                    token.setLength(0);
                    inToken = false;
                }
            } else {
                token.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            putAssignment(result, token.toString());
        }
        return result;
    }

    public Map<String, String> getEnvironment() {
        return new HashMap<>(System.getenv());
    }

    private static void putAssignment(Map<String, String> result, String assignment) {
        int eq = assignment.indexOf('=');
        if (eq > 0) {
            result.put(assignment.substring(0, eq), assignment.substring(eq + 1));
        }
    }
}
