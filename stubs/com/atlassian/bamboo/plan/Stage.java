/* Stand-in for Bamboo's stage of a plan (com.atlassian.bamboo.plan.Stage): a stage and its jobs. */
package com.atlassian.bamboo.plan;

import java.util.ArrayList;
import java.util.List;

public class Stage {
    private final List<Job> jobs = new ArrayList<>();

    public Stage(String name) {
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public void addJob(Job job) {
        jobs.add(job);
    }
}
