/* Stand-in for Bamboo's com.atlassian.bamboo.process.EnvironmentVariableAccessor: reads environment variable assignments. */
package com.atlassian.bamboo.process;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnvironmentVariableAccessor {
    private static final Pattern ASSIGNMENT = Pattern.compile("([^\\s=]+)=(\"[^\"]*\"|'[^']*'|\\S*)");

    /* Splits e.g. A=1 B="x y" into {A=1, B=x y}; null gives no assignments. */
    public Map<String, String> splitEnvironmentAssignments(String assignments) {
        Map<String, String> result = new LinkedHashMap<>();
        Matcher m = ASSIGNMENT.matcher(assignments == null ? "" : assignments);
        while (m.find()) {
            result.put(m.group(1), m.group(2).replaceAll("^[\"']|[\"']$", ""));
        }
        return result;
    }
}
