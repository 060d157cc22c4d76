/*
 * Checks that SonarCredentialsLogMutator, once on a BuildLogger's mutator stack, replaces the
 * values of sonar.login, sonar.password and sonar.token with six asterisks. It does this in both
 * -D and /d: forms, in build and error entries alike, and leaves other properties such as
 * sonar.projectKey untouched.
 */
package ch.callavan.bamboo.sonar4bamboo.tasks

import com.atlassian.bamboo.build.logger.BuildLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SonarCredentialsLogMutatorTest {

  @Test
  def masksCredentialsInBuildAndErrorLines(): Unit = {
    val logger = new BuildLogger
    logger.getMutatorStack.add(new SonarCredentialsLogMutator)
    logger.addBuildLogEntry("sonar-scanner -Dsonar.login=admin -Dsonar.password=secret -Dsonar.projectKey=demo")
    logger.addErrorLogEntry("begin /d:sonar.token=squ_123 failed")
    assertEquals(
      List("sonar-scanner -Dsonar.login=****** -Dsonar.password=****** -Dsonar.projectKey=demo",
        "begin /d:sonar.token=****** failed"),
      logger.getBuildLog.asScala.map(_.getUnstyledLog).toList)
  }
}
