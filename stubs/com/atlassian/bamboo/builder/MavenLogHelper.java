/* Stand-in for Bamboo's com.atlassian.bamboo.builder.MavenLogHelper: picks Maven's error lines out of a build log. */
package com.atlassian.bamboo.builder;

import com.atlassian.bamboo.build.LogEntry;

import java.util.ArrayList;
import java.util.List;

public class MavenLogHelper {
    private static final String ERROR_PREFIX = "[ERROR] ";

    public static List<String> parseErrorOutput(List<LogEntry> entries) {
        List<String> errors = new ArrayList<>();
        for (LogEntry entry : entries) {
            String line = entry.getUnstyledLog();
            if (line != null && line.startsWith(ERROR_PREFIX)) {
                String error = line.substring(ERROR_PREFIX.length());
                if (!error.isBlank()) {
                    errors.add(error);
                }
            }
        }
        return errors;
    }
}
