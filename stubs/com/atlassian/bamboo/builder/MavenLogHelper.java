/* Stand-in for Bamboo's com.atlassian.bamboo.builder.MavenLogHelper: picks Maven's error lines out of a build log. */
package com.atlassian.bamboo.builder;

import com.atlassian.bamboo.build.LogEntry;

import java.util.List;

public class MavenLogHelper {
    /* The text after "[ERROR] " of each line that starts with it, blank ones left out. */
    public static List<String> parseErrorOutput(List<LogEntry> entries) {
        return entries.stream().map(LogEntry::getUnstyledLog)
                .filter(line -> line.startsWith("[ERROR] ")).map(line -> line.substring(8))
                .filter(error -> !error.isBlank()).toList();
    }
}
