/*
 * Describes how a Maven 2 install is found on a build agent. It gives the executable name, the
 * capability keys, a default POSIX home, a home taken from a system property, and a version test.
 * The inherited home-directory defaults helper calls these hooks, and the version test rejects
 * installs that are not 2.x.y.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import java.io.File
import java.util.regex.Pattern

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import com.atlassian.bamboo.plugins.maven.task.Maven2Config
import com.atlassian.bamboo.plugins.maven.task.MavenUtils.MavenVersionMatcher
import com.atlassian.bamboo.utils.SystemProperty
import com.atlassian.bamboo.v2.build.agent.capability.AbstractHomeDirectoryCapabilityDefaultsHelper
import com.google.common.base.Predicate

class Maven2CapabilityHelper
  extends AbstractHomeDirectoryCapabilityDefaultsHelper
  with SonarCapabilityHelper {

  override def getExecutableName: String = Maven2Config.getExecutableName

  override def getCapabilityKey: String = "system.builder.mvn2.Maven 2"

  override def getPosixHome(): String = "/usr/share/maven2/"

  override def getEnvHome(): String = SystemProperty.MAVEN2_HOME.getValue

  /**
   * Version 2.2.1 matches the pattern, while 3.0.5 does not, so a Maven 3 home is not offered as
   * Maven 2.
   */
  override def getValidityPredicate(): Predicate[File] =
    new MavenVersionMatcher(Pattern.compile("2\\.\\d+\\.\\d+"))

  override def getDefaultCapabilityKey: String = "system.builder.mvn2"

}
