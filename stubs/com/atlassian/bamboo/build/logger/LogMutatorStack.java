/* Stand-in for Bamboo's com.atlassian.bamboo.build.logger.LogMutatorStack: the log mutators of a build logger. */
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogMutatorStack {
    private final List<LogMutator> mutators = new CopyOnWriteArrayList<>();

    public void add(LogMutator mutator) {
        mutators.add(mutator);
    }

    public void remove(LogMutator mutator) {
        mutators.remove(mutator);
    }

    LogEntry mutate(LogEntry entry) {
        for (LogMutator mutator : mutators) {
            entry = mutator.mutate(entry);
        }
        return entry;
    }

    LogEntry mutateError(LogEntry entry) {
        for (LogMutator mutator : mutators) {
            entry = mutator.mutateError(entry);
        }
        return entry;
    }
}
