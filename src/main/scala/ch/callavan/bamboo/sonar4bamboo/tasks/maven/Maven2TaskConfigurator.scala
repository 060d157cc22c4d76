package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigurator

/**
 * Configures Maven 2 Sonar tasks
 *
 */
class Maven2TaskConfigurator
  extends SonarTaskConfigurator(new Maven2CapabilityHelper)
