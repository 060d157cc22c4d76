/* Stand-in for Bamboo's com.atlassian.bamboo.chains.ChainResultsSummary: the result of a plan run with its jobs. */
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.List;

public class ChainResultsSummary {
    private final List<ResultsSummary> jobs;

    public ChainResultsSummary(List<ResultsSummary> jobs) {
        this.jobs = jobs;
    }

    public List<ResultsSummary> getOrderedJobResultSummaries() {
        return jobs;
    }
}
