/* Stand-in for Bamboo's com.atlassian.bamboo.process.ProcessService: runs a task's process, after the command
 * decorators of its task type, and logs its command line and output. */
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ProcessService {
    private final Map<String, List<TaskProcessCommandDecorator>> decorators = new ConcurrentHashMap<>();

    /** host/test */
    public void addCommandDecorator(String taskPluginKey, TaskProcessCommandDecorator decorator) {
        decorators.computeIfAbsent(taskPluginKey, k -> new CopyOnWriteArrayList<>()).add(decorator);
    }

    /** Standard output goes to the build log, error output to the error log; a process that cannot run exits with -1. */
    public ExternalProcess executeExternalProcess(TaskContext taskContext, ExternalProcessBuilder builder) {
        List<String> command = new ArrayList<>(builder.getCommand());
        for (TaskProcessCommandDecorator decorator : decorators.getOrDefault(taskContext.getPluginKey(), List.of())) {
            command = decorator.decorate(taskContext, command);
        }
        BuildLogger log = taskContext.getBuildLogger();
        // Bamboo logs the command line it runs (through the build logger's mutators, which mask secrets)
        log.addBuildLogEntry("Running command line: " + String.join(" ", command));
        ProcessBuilder processBuilder = new ProcessBuilder(command).directory(builder.getWorkingDirectory());
        processBuilder.environment().putAll(builder.getEnv());
        try {
            Process process = processBuilder.start();
            Thread errors = new Thread(() -> readLines(process.getErrorStream(), log::addErrorLogEntry));
            errors.start();
            readLines(process.getInputStream(), log::addBuildLogEntry);
            errors.join();
            return new ExternalProcess(process.waitFor());
        } catch (IOException | InterruptedException e) {
            log.addErrorLogEntry("Could not run " + command + ": " + e);
            return new ExternalProcess(-1);
        }
    }

    private static void readLines(InputStream stream, Consumer<String> sink) {
        new BufferedReader(new InputStreamReader(stream)).lines().forEach(sink);
    }
}
