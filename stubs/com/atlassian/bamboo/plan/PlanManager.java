/* Stand-in for Bamboo's com.atlassian.bamboo.plan.PlanManager: the plans of the Bamboo server. */
package com.atlassian.bamboo.plan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlanManager {
    private final List<Plan> plans = new CopyOnWriteArrayList<>();

    public List<Plan> getAllPlansUnrestricted() {
        return plans;
    }

    /** host/test */
    public void addPlan(Plan plan) {
        plans.add(plan);
    }

    /** host: the plan with this key, or null. */
    public Plan getPlanByKey(String key) {
        return plans.stream().filter(plan -> plan.getKey().equals(key)).findFirst().orElse(null);
    }
}
