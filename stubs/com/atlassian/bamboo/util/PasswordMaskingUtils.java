/* Stand-in for Bamboo's com.atlassian.bamboo.util.PasswordMaskingUtils: tells which variables hold secrets. */
package com.atlassian.bamboo.util;

import java.util.List;
import java.util.Locale;

public class PasswordMaskingUtils {
    private static final List<String> SECRET_WORDS = List.of("password", "secret", "passphrase", "token");

    public static boolean shouldBeMasked(String variableName) {
        if (variableName == null) {
            return false;
        }
        String name = variableName.toLowerCase(Locale.ROOT);
        return SECRET_WORDS.stream().anyMatch(name::contains);
    }
}
