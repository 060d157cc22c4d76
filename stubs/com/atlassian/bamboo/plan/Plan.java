/* Stand-in for Bamboo's com.atlassian.bamboo.plan.Plan: a build plan and its stages. */
package com.atlassian.bamboo.plan;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain class here, whereas Bamboo's Plan is an interface.
 */
public class Plan {
    private final String key;
    private final String name;
    private final List<Stage> stages = new ArrayList<>();

    public Plan(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<Stage> getStages() {
        return stages;
    }

    public void addStage(Stage stage) {
        stages.add(stage);
    }
}
