/* Stand-in for Bamboo's com.atlassian.bamboo.plugins.maven.task.MavenUtils: checks on Maven installations. */
package com.atlassian.bamboo.plugins.maven.task;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class MavenUtils {

    /* True for a Maven executable whose "-version" output contains the pattern. */
    public static class MavenVersionMatcher implements Predicate<File> {
        private final Pattern versionPattern;

        public MavenVersionMatcher(Pattern versionPattern) {
            this.versionPattern = versionPattern;
        }

        @Override
        public boolean apply(File executable) {
            if (executable == null) {
                return false;
            }
            Process process = null;
            try {
                process = new ProcessBuilder(executable.getAbsolutePath(), "-version")
                        .redirectErrorStream(true)
                        .start();
                process.getOutputStream().close();
                String output;
                try (InputStream in = process.getInputStream()) {
                    output = new String(in.readAllBytes(), Charset.defaultCharset());
                }
                if (!process.waitFor(60, TimeUnit.SECONDS)) {
                    return false;
                }
                return process.exitValue() == 0 && versionPattern.matcher(output).find();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                return false;
            } finally {
                if (process != null && process.isAlive()) {
                    process.destroyForcibly();
                }
            }
        }
    }
}
