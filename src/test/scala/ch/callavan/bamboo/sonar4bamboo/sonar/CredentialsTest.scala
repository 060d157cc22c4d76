/*
 * Checks how Credentials.by picks a login and password. For a task, login and password in the
 * additional properties win over the runtime values, and bamboo variables in those values are
 * resolved. For a stored server, the order is user and password (a password variable before the
 * stored password), then a token variable, then the stored token.
 */
package ch.callavan.bamboo.sonar4bamboo.sonar

import ch.callavan.bamboo.sonar4bamboo.config.SonarServerAdminTest.server
import ch.callavan.bamboo.sonar4bamboo.config.SonarServerConfigDaoImpl
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.AdditionalPropertiesField
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.variable.{CustomVariableContext, VariableDefinitionImpl, VariableDefinitionManager}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class CredentialsTest {

  @Test def additionalPropertiesWinOverRuntimeValues(): Unit = {
    val variables = new CustomVariableContext
    variables.setVariables(Map("sq.pw" -> "runtimePw").asJava)
    val runtime = Map(SonarConstants.SonarLogin -> "runtimeUser", SonarConstants.SonarPassword -> "${bamboo.sq.pw}")
    def by(props: String) = Credentials.by(Map(AdditionalPropertiesField -> props), runtime, variables)
    // Both -D keys come from the properties, so neither runtime value is used.
    assertEquals(Credentials("propUser", Some("propPw")), by("-Dsonar.login=propUser -Dsonar.password=propPw"))
    // The /d: form is read too; a token given as login alone leaves the password None.
    assertEquals(Credentials("squ_tok", None), by("/d:sonar.login=squ_tok"))
    // Properties without credentials fall back to the runtime values, and "${bamboo.sq.pw}"
    // resolves to runtimePw through the variable context.
    assertEquals(Credentials("runtimeUser", Some("runtimePw")), by("-Dsonar.verbose=true"))
    // With nothing given, the login is null and the password None.
    assertEquals(Credentials(null, None), Credentials.by(Map.empty, Map.empty, variables))
  }

  @Test def serverCredentialsComeFromUserAndPasswordThenTokenVariableThenStoredToken(): Unit = {
    val encryption = new EncryptionService
    val dao = new SonarServerConfigDaoImpl(new ActiveObjects(), encryption)
    val variables = new VariableDefinitionManager
    variables.addGlobalVariable(new VariableDefinitionImpl("sq.password", "varPw"))
    variables.addGlobalVariable(new VariableDefinitionImpl("sq.token", "varToken"))
    val url = "http://localhost:9000"
    // Each server goes through the DAO first, so the stored secrets are encrypted the way
    // Credentials.by expects to read them.
    def by(s: ch.callavan.bamboo.sonar4bamboo.config.SonarServer) = Credentials.by(dao.create(s))(variables, encryption)
    assertEquals(Some(Credentials("admin", Some("secret"))), by(server(url, user = "admin", pw = "secret")))
    // The password variable wins over the stored password.
    assertEquals(Some(Credentials("admin", Some("varPw"))), by(server(url, user = "admin", pw = "secret", pwVar = "sq.password")))
    assertEquals(Some(Credentials("varToken", None)), by(server(url, token = "stored", tokenVar = "sq.token")))
    assertEquals(Some(Credentials("stored", None)), by(server(url, token = "stored")))
    // A row with neither user nor token yields no credentials at all.
    assertEquals(None, by(server(url)))
  }
}
