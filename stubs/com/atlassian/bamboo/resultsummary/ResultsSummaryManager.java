/* Stand-in for Bamboo's com.atlassian.bamboo.resultsummary.ResultsSummaryManager: access to build results (unused here). */
package com.atlassian.bamboo.resultsummary;

public class ResultsSummaryManager {
}
