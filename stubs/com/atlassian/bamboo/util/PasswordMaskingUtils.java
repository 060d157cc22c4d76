/* Stand-in for Bamboo's com.atlassian.bamboo.util.PasswordMaskingUtils: tells which variables hold secrets. */
package com.atlassian.bamboo.util;

import java.util.Locale;
import java.util.stream.Stream;

public class PasswordMaskingUtils {
    public static boolean shouldBeMasked(String variableName) {
        String name = variableName.toLowerCase(Locale.ROOT);
        return Stream.of("password", "secret", "passphrase", "token").anyMatch(name::contains);
    }
}
