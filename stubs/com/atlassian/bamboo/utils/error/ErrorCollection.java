/* Stand-in for Bamboo's com.atlassian.bamboo.utils.error.ErrorCollection: validation errors of a form, per field. */
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An interface in Bamboo; this stub is a class.
 */
public class ErrorCollection {
    private final Map<String, List<String>> errors = new LinkedHashMap<>();

    public void addError(String field, String message) {
        errors.computeIfAbsent(field, f -> new ArrayList<>()).add(message);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }
}
