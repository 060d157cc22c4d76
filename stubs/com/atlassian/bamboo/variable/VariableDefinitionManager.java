/* Stand-in for Bamboo's com.atlassian.bamboo.variable.VariableDefinitionManager: the global Bamboo variables. */
package com.atlassian.bamboo.variable;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class VariableDefinitionManager {
    private final List<VariableDefinition> globalVariables = new CopyOnWriteArrayList<>();

    public List<VariableDefinition> getGlobalVariables() {
        return List.copyOf(globalVariables);
    }

    public VariableDefinition getGlobalVariableByKey(String key) {
        return globalVariables.stream()
                .filter(variable -> Objects.equals(variable.getKey(), key))
                .findFirst()
                .orElse(null);
    }

    public void addGlobalVariable(VariableDefinition variable) {
        globalVariables.add(variable);
    }
}
