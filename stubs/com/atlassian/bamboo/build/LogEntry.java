/* Stand-in for Bamboo's com.atlassian.bamboo.build.LogEntry: one line of a build log. */
package com.atlassian.bamboo.build;

public class LogEntry {
    private final String log;

    public LogEntry(String log) {
        this.log = log;
    }

    public String getUnstyledLog() {
        return log;
    }

    public LogEntry cloneAndMutate(String newLog) {
        return new LogEntry(newLog);
    }
}
