/*
 * Checks that SonarClientImpl reports failures as a Left of ResponseError rather than by throwing.
 * A rejected token gives status 401 with an empty reason. An unknown project gives 404 with the
 * server's message. An unreachable server or a malformed URL gives 500.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test
import standin.sonarqube.SonarQubeStandIn

import scala.util.Using

class SonarClientImplTest {

  @Test def errorAnswersAndUnreachableServersComeBackAsResponseErrors(): Unit = {
    val client = new SonarClientImpl
    val url = Using.resource(new SonarQubeStandIn().start()) { sonar =>
      sonar.addToken("squ_ok")
      assertEquals(Left(ResponseError(401, "")), client.getSonarQubeEdition(sonar.getUrl, Credentials("squ_wrong", None)))
      val notFound = client.getBranches("missing", sonar.getUrl, Credentials("squ_ok", None))
      assertTrue(notFound.left.exists(e => e.statusCode == 404 && e.reason.contains("Project not found")), notFound.toString)
      // The URL leaves Using.resource, so the loop below calls it after the server has closed.
      sonar.getUrl
    }
    for (unreachable <- List(url, "http://bad host")) {
      // A Right maps to 0 here, so a successful call fails the assertion.
      assertEquals(500, client.getSonarVersion(unreachable).left.map(_.statusCode).swap.getOrElse(0), unreachable)
    }
  }
}
