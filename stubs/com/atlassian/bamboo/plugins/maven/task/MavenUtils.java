/* Stand-in for Bamboo's com.atlassian.bamboo.plugins.maven.task.MavenUtils: checks on Maven installations. */
package com.atlassian.bamboo.plugins.maven.task;

import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
            try (InputStream output = new ProcessBuilder(executable.getAbsolutePath(), "-version")
                    .redirectErrorStream(true).start().getInputStream()) {
                return versionPattern.matcher(new String(output.readAllBytes())).find();
            } catch (IOException e) {
                return false;
            }
        }
    }
}
