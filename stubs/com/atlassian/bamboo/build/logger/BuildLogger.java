/* Stand-in for Bamboo's com.atlassian.bamboo.build.logger.BuildLogger: the log of a running build. */
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every entry in memory, whereas Bamboo's BuildLogger is an interface, not a class.
 */
public class BuildLogger {
    private final LogMutatorStack mutatorStack = new LogMutatorStack();
    private final List<LogEntry> buildLog = new ArrayList<>();
    private final List<LogEntry> errorLog = new ArrayList<>();

    public synchronized void addBuildLogEntry(String log) {
        buildLog.add(mutatorStack.mutate(new LogEntry(log)));
    }

    /** Error lines go to both logs. */
    public synchronized void addErrorLogEntry(String log) {
        LogEntry entry = mutatorStack.mutateError(new LogEntry(log));
        buildLog.add(entry);
        errorLog.add(entry);
    }

    public synchronized List<LogEntry> getBuildLog() {
        return new ArrayList<>(buildLog);
    }

    public synchronized List<LogEntry> getErrorLog() {
        return new ArrayList<>(errorLog);
    }

    public LogMutatorStack getMutatorStack() {
        return mutatorStack;
    }
}
