/* Stand-in for Bamboo's com.atlassian.bamboo.process.ExternalProcessBuilder: describes a process to run. */
package com.atlassian.bamboo.process;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalProcessBuilder {
    private List<String> command = new ArrayList<>();
    private File workingDirectory;
    private Map<String, String> env = new HashMap<>();

    public ExternalProcessBuilder command(List<String> command) {
        this.command = new ArrayList<>(command);
        return this;
    }

    public ExternalProcessBuilder workingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public ExternalProcessBuilder env(Map<String, String> env) {
        this.env = new HashMap<>(env);
        return this;
    }

    public List<String> getCommand() {
        return command;
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public Map<String, String> getEnv() {
        return env;
    }
}
