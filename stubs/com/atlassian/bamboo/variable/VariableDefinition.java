/* Stand-in for Bamboo's com.atlassian.bamboo.variable.VariableDefinition: a Bamboo variable. */
package com.atlassian.bamboo.variable;

public interface VariableDefinition {
    String getKey();

    String getValue();
}
