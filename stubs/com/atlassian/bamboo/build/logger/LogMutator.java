/* Stand-in for Bamboo's com.atlassian.bamboo.build.logger.LogMutator: rewrites log entries before they are stored. */
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.LogEntry;

public interface LogMutator {
    LogEntry mutate(LogEntry logEntry);

    LogEntry mutateError(LogEntry logEntry);
}
