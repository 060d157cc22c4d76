/*
 * Gives Bamboo's home-directory capability detection the Maven 3 values. These are the mvn
 * executable (a batch name on Windows), a home taken from the MAVEN2_HOME system property, and the
 * POSIX homes to probe. The companion object holds the shared constants.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks.maven

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarCapabilityHelper
import ch.callavan.bamboo.sonar4bamboo.tasks.maven.Maven3CapabilityHelper._
import com.atlassian.bamboo.utils.SystemProperty
import com.atlassian.bamboo.v2.build.agent.capability.{
  AbstractHomeDirectoryCapabilityDefaultsHelper,
  ExecutablePathUtils
}

import scala.jdk.CollectionConverters._

object Maven3CapabilityHelper {
  val M3_CAPABILITY_PREFIX = "system.builder.mvn3"
  val POSIX_HOME           = "/usr/share/maven3/"
  val POSIX_HOMES: Seq[String] = Seq(
    "/usr/share/maven3/",
    "/usr/share/maven"
  )
}

class Maven3CapabilityHelper
    extends AbstractHomeDirectoryCapabilityDefaultsHelper
    with SonarCapabilityHelper {

  override def getExecutableNames: Seq[String] = Seq(getExecutableName)

  override def getCapabilityKey: String =
    // The full key appends ".Maven 3" to the prefix, giving "system.builder.mvn3.Maven 3", while
    // the default key is the bare prefix.
    M3_CAPABILITY_PREFIX + "." + "Maven 3"

  override def getDefaultCapabilityKey: String = M3_CAPABILITY_PREFIX

  override def getExecutableName: String =
    ExecutablePathUtils.makeBatchIfOnWindows("mvn")

  override def getEnvHome: String = SystemProperty.MAVEN2_HOME.getValue

  override def getPosixHome: String = POSIX_HOME

  override def getPosixHomes: java.util.List[String] = POSIX_HOMES.asJava

}
