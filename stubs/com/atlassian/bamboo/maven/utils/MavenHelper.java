/* Stand-in for Bamboo's com.atlassian.bamboo.maven.utils.MavenHelper: edits Maven command lines. */
package com.atlassian.bamboo.maven.utils;

import java.util.List;

public class MavenHelper {
    /* Inserts -Dname=value right after the executable. */
    public static void addPropertyToCommand(List<String> command, String name, String value) {
        command.add(1, "-D" + name + "=" + value);
    }
}
