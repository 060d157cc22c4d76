/* Stand-in for Bamboo's com.atlassian.bamboo.variable.VariableDefinitionManager: the global Bamboo variables. */
package com.atlassian.bamboo.variable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VariableDefinitionManager {
    private final List<VariableDefinition> globalVariables = new CopyOnWriteArrayList<>();

    public List<VariableDefinition> getGlobalVariables() {
        return globalVariables;
    }

    /** The variable with this key, or null. */
    public VariableDefinition getGlobalVariableByKey(String key) {
        return globalVariables.stream().filter(variable -> variable.getKey().equals(key)).findFirst().orElse(null);
    }

    /** test */
    public void addGlobalVariable(VariableDefinition variable) {
        globalVariables.add(variable);
    }
}
