/* Stand-in for Bamboo's com.atlassian.bamboo.process.ExternalProcessBuilder: describes a process to run. */
package com.atlassian.bamboo.process;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ExternalProcessBuilder {
    private List<String> command;
    private File workingDirectory;
    private Map<String, String> env;

    public ExternalProcessBuilder command(List<String> command) {
        this.command = command;
        return this;
    }

    public ExternalProcessBuilder workingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public ExternalProcessBuilder env(Map<String, String> env) {
        this.env = env;
        return this;
    }

    List<String> getCommand() {
        return command;
    }

    File getWorkingDirectory() {
        return workingDirectory;
    }

    Map<String, String> getEnv() {
        return env;
    }
}
