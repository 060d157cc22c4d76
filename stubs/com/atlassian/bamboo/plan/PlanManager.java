/* Stand-in for Bamboo's com.atlassian.bamboo.plan.PlanManager: the plans of the Bamboo server. */
package com.atlassian.bamboo.plan;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlanManager {
    private final List<Plan> plans = new CopyOnWriteArrayList<>();

    public List<Plan> getAllPlansUnrestricted() {
        return List.copyOf(plans);
    }

    public void addPlan(Plan plan) {
        plans.add(plan);
    }

    public Plan getPlanByKey(String key) {
        return plans.stream().filter(plan -> Objects.equals(plan.getKey(), key)).findFirst().orElse(null);
    }
}
