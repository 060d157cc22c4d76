/* Stand-in for Bamboo's com.atlassian.bamboo.process.ExternalProcess: a process that has run. */
package com.atlassian.bamboo.process;

public class ExternalProcess {
    private final int exitCode;

    public ExternalProcess(int exitCode) {
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
