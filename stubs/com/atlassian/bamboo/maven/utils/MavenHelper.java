/* Stand-in for Bamboo's com.atlassian.bamboo.maven.utils.MavenHelper: edits Maven command lines. */
package com.atlassian.bamboo.maven.utils;

import java.util.List;

public class MavenHelper {
    public static void addPropertyToCommand(List<String> command, String name, String value) {
        String property = "-D" + name + "=" + value;
        if (command.isEmpty()) {
            command.add(property);
        } else {
            command.add(1, property);
        }
    }
}
