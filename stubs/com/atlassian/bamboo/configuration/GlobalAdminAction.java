/* Stand-in for Bamboo's admin action base (com.atlassian.bamboo.configuration.GlobalAdminAction):
 * keeps action messages, action errors and field errors, and resolves texts through a TextProvider. */
package com.atlassian.bamboo.configuration;

import com.atlassian.struts.TextProvider;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class GlobalAdminAction {

    private final List<String> actionMessages = new ArrayList<>();
    private final List<String> actionErrors = new ArrayList<>();
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();
    private TextProvider textProvider;

    public String doDefault() {
        return "input";
    }

    public void addActionMessage(String message) {
        actionMessages.add(message);
    }

    public void addActionError(String message) {
        actionErrors.add(message);
    }

    public void addFieldError(String field, String msg) {
        fieldErrors.computeIfAbsent(field, f -> new ArrayList<>()).add(msg);
    }

    public List<String> getActionMessages() {
        return actionMessages;
    }

    public List<String> getActionErrors() {
        return actionErrors;
    }

    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }

    public boolean hasAnyErrors() {
        return !actionErrors.isEmpty() || !fieldErrors.isEmpty();
    }

    @Autowired(required = false)
    public void setTextProvider(TextProvider textProvider) {
        this.textProvider = textProvider;
    }

    public String getText(String key) {
        return textProvider == null ? key : textProvider.getText(key);
    }

    public String getText(String key, String[] args) {
        return textProvider == null ? key : textProvider.getText(key, args);
    }
}
