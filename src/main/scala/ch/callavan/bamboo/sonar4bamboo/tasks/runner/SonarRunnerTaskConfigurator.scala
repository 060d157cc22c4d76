package ch.callavan.bamboo.sonar4bamboo.tasks.runner

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator

/**
 * Shares the helper class with the task, so both use one capability key.
 */
class SonarRunnerTaskConfigurator extends SonarTaskConfigurator(new SonarRunnerCapabilityHelper)
