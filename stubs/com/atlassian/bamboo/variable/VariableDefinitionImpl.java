/* Stand-in for Bamboo's com.atlassian.bamboo.variable.VariableDefinitionImpl: a Bamboo variable with key and value. */
package com.atlassian.bamboo.variable;

public class VariableDefinitionImpl implements VariableDefinition {
    private String key;
    private String value;

    public VariableDefinitionImpl() {
    }

    public VariableDefinitionImpl(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
