/* Stand-in for Bamboo's com.atlassian.bamboo.process.ProcessService: runs a task's process and logs its command line and output. */
package com.atlassian.bamboo.process;

import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.plugins.TaskProcessCommandDecorator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ProcessService {
    private final Map<String, List<TaskProcessCommandDecorator>> decorators = new ConcurrentHashMap<>();

    public void addCommandDecorator(String taskPluginKey, TaskProcessCommandDecorator decorator) {
        decorators.computeIfAbsent(taskPluginKey, k -> new CopyOnWriteArrayList<>()).add(decorator);
    }

    public ExternalProcess executeExternalProcess(TaskContext taskContext, ExternalProcessBuilder builder) {
        List<String> command = new ArrayList<>(builder.getCommand());
        for (TaskProcessCommandDecorator decorator : decorators.getOrDefault(taskContext.getPluginKey(), List.of())) {
            command = decorator.decorate(taskContext, command);
        }

        // Bamboo logs the command line it runs (through the build logger's mutators, which mask secrets)
        taskContext.getBuildLogger().addBuildLogEntry("Running command line: " + String.join(" ", command));
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        if (builder.getWorkingDirectory() != null) {
            processBuilder.directory(builder.getWorkingDirectory());
        }
        processBuilder.environment().putAll(builder.getEnv());

        Process process;
        try {
            process = processBuilder.start();
        } catch (IOException | RuntimeException e) {
            taskContext.getBuildLogger().addErrorLogEntry("Could not start process " + command, e);
            return new ExternalProcess(-1);
        }

        Thread errorReader = new Thread(() -> readLines(process.getErrorStream(),
                line -> taskContext.getBuildLogger().addErrorLogEntry(line)));
        errorReader.start();
        try {
            process.getOutputStream().close();
            readLines(process.getInputStream(), line -> taskContext.getBuildLogger().addBuildLogEntry(line));
            errorReader.join();
            return new ExternalProcess(process.waitFor());
        } catch (IOException | UncheckedIOException e) {
            taskContext.getBuildLogger().addErrorLogEntry("Failed to read the output of " + command, e);
            process.destroyForcibly();
            return new ExternalProcess(-1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            taskContext.getBuildLogger().addErrorLogEntry("Interrupted while running " + command);
            return new ExternalProcess(-1);
        }
    }

    private static void readLines(InputStream stream, Consumer<String> sink) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sink.accept(line);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
