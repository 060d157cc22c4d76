/* Stand-in for Bamboo's com.atlassian.bamboo.utils.error.ErrorCollection: validation errors of a form. */
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErrorCollection {
    private final Map<String, List<String>> errors = new LinkedHashMap<>();
    private final List<String> errorMessages = new ArrayList<>();

    public void addError(String field, String message) {
        errors.computeIfAbsent(field, f -> new ArrayList<>()).add(message);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public Map<String, List<String>> getErrors() {
        return errors;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
