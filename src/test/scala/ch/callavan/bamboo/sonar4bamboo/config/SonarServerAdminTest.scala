/*
 * Drives SonarServerConfigAction and SonarServerUsageAction against a SonarQube server started for
 * each test instance, with one DAO, encryption service and licence manager shared by every action
 * a test builds. The tests create, edit, update, list and remove server configurations and compare
 * return codes, stored rows and messages, which are compared as their text keys. Without a
 * licence, create, update and remove still change the stored rows but return ERROR with the
 * no-licence message; setting a licence lets create return SUCCESS. NoTelemetry is given to
 * TelemetryEvents so no event is posted, and server(...) builds a row named "Stored" whose URL,
 * credentials and edition vary.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import ch.callavan.atlassian.dc.{AbuseDetection, LicenseChecker}
import ch.callavan.bamboo.sonar4bamboo.IncludeBambooKeyProvider
import ch.callavan.bamboo.sonar4bamboo.Utils.LicenseTexts
import ch.callavan.bamboo.sonar4bamboo.sonar.SonarClientImpl
import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants.ChosenSonarConfigIdField
import ch.callavan.bamboo.sonar4bamboo.telemetry.events.TelemetryEvents
import ch.callavan.telemetry.{TelemetryContext, TelemetryEvent}
import com.atlassian.activeobjects.external.ActiveObjects
import com.atlassian.applinks.api.ApplicationLinkService
import com.atlassian.bamboo.applinks.ImpersonationService
import com.atlassian.bamboo.plan.{Job, Plan, PlanManager, Stage}
import com.atlassian.bamboo.security.EncryptionService
import com.atlassian.bamboo.task.TaskDefinition
import com.atlassian.bamboo.variable.VariableDefinitionManager
import com.atlassian.sal.api.license.LicenseHandler
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory
import com.atlassian.upm.api.license.PluginLicenseManager
import com.atlassian.upm.api.license.entity.PluginLicense
import de.communardo.shared.{InternalLicenseAbuseDetectionService, LicenseStateRepository}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.{AfterEach, Test}
import standin.sonarqube.SonarQubeStandIn

import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

/** Sends nothing: telemetry is off. */
object NoTelemetry extends TelemetryContext {
  def debug[T](msg: => T): Unit = ()
  /**
   * Posting always fails and useTelemetry is false, so nothing leaves the test.
   */
  protected def rawPostEvent(event: TelemetryEvent): Try[Int] = Failure(new IllegalStateException("no telemetry in tests"))
  def appKey: String = IncludeBambooKeyProvider.appKey
  def appVersion: String = "test"
  def hostProductVersion: String = "test"
  def isDC: Boolean = false
  def useTelemetry: Boolean = false
  def hostUrlHash: String = ""
  /**
   * Runs the task directly, with no breaker around it.
   */
  def protectWithCircuitBreaker[T](task: => Try[T]): Try[T] = task
  val executionContext: ExecutionContext = ExecutionContext.global
}

object SonarServerAdminTest {
  def server(url: String, user: String = null, pw: String = null, pwVar: String = null, token: String = null,
             tokenVar: String = null, edition: String = null): SonarServer =
    // Unset credentials stay null; the name and the remaining flags are fixed for every row.
    SonarServer("Stored", url, null, false, true, true, false, null, null, null, user, pw, pwVar, token, tokenVar, edition)
}

class SonarServerAdminTest {
  /**
   * JUnit builds one instance per test, so each test gets its own server, closed again in stop.
   */
  private val sonar = new SonarQubeStandIn().start()
  private val encryption = new EncryptionService
  private val dao = new SonarServerConfigDaoImpl(new ActiveObjects(), encryption)
  private val licences = new PluginLicenseManager
  private val abuse = new InternalLicenseAbuseDetectionService(licences, new LicenseHandler, new LicenseStateRepository(new PluginSettingsFactory))
  private val noLicence = List(LicenseTexts("license.nolicense"))
  // Registers the token that form(...) sends, so the server accepts it.
  sonar.addToken("squ_admin")

  @AfterEach def stop(): Unit = sonar.close()

  /**
   * Each call builds a new action over the shared DAO and licence manager, so state carries
   * between actions only through them; fill sets the form fields before a command runs.
   */
  private def action(fill: SonarServerConfigAction => Unit = _ => ()) = {
    val a = new SonarServerConfigAction(dao, new SonarClientImpl, new ApplicationLinkService, new ImpersonationService,
      new LicenseChecker(licences, AbuseDetection.create(abuse)), new VariableDefinitionManager, encryption, new TelemetryEvents(NoTelemetry))
    fill(a)
    a
  }

  /**
   * Curried so that form("Main") is itself a fill function for action.
   */
  private def form(name: String, url: String = sonar.getUrl)(a: SonarServerConfigAction): Unit = {
    a.serverName = name
    a.serverHostUrl = url
    a.serverUsertoken = "squ_admin"
    a.allowSharedServiceToken = SharedServiceTokenOptions.ALLOW_SHARED_AUTH.dbKey
  }

  private def errors(a: SonarServerConfigAction) = a.getActionErrors.asScala.toList
  private def listed = action().getSonarServerConfigs.asScala.map(s => s.serverName -> s.sonarEdition).toList

  /**
   * With a cpp language present, the edition detected and stored is COMMERCIAL_EDITION; the server
   * is stored even though create returns ERROR for the missing licence.
   */
  @Test def createStoresTheServerWithItsDetectedEditionAndChecksTheLicence(): Unit = {
    sonar.addLanguage("cpp")
    val a = action(form("Main"))
    assertEquals(Action.ERROR, a.doCreate())
    assertEquals(noLicence, errors(a))
    assertEquals(List("Main" -> "COMMERCIAL_EDITION"), listed)
    // The token is stored encrypted and decrypts back to what the form sent.
    assertEquals("squ_admin", encryption.decrypt(dao.findById(a.serverConfigId).get.getServerUsertoken))
    assertEquals(noLicence, action().getLicenseIssues.asScala.toList)

    licences.setLicense(new PluginLicense(true, null, false, true, false, null))
    val add = action()
    assertEquals(Action.INPUT, add.doAdd())
    // A new form defaults to allowing the shared service token.
    assertEquals(SharedServiceTokenOptions.ALLOW_SHARED_AUTH.dbKey, add.allowSharedServiceToken)
    assertEquals(Action.SUCCESS, action(form("Second")).doCreate())
    val list = action(_.action = "added")
    assertEquals(Action.SUCCESS, list.doDefault())
    assertEquals(List("sonar4bamboo.admin.messages.action.added"), list.getActionMessages.asScala.toList)
    // Two rows: "Main" from the unlicensed create and "Second" from the licensed one.
    assertEquals(2, dao.count())
    assertTrue(action().getLicenseIssues.isEmpty)
  }

  @Test def badInputGivesFieldErrorsAndStoresNothing(): Unit = {
    // Every bad form returns ERROR with the summary key and yields its field errors as
    // field-to-keys lists.
    def fieldErrors(fill: SonarServerConfigAction => Unit) = {
      val a = action(fill)
      assertEquals(Action.ERROR, a.doCreate())
      assertEquals(List("sonar4bamboo.admin.server.task.validation.errors"), errors(a))
      a.getFieldErrors.asScala.map((field, msgs) => field -> msgs.asScala.toList).toMap
    }
    assertEquals(Map("serverName" -> List("sonar4bamboo.admin.server.error.empty")), fieldErrors(form("")))
    // contains, not equality: a URL with a space must at least give the invalid-URL key.
    assertTrue(fieldErrors(form("Bad", "http://bad host"))("serverHostUrl").contains("sonar4bamboo.admin.invalidurl"))
    // 5.2 is below SonarVersions.RequiredMinimumVersion, 5.3, so the server's version is rejected.
    sonar.setVersion("5.2")
    assertEquals(Map("serverHostUrl" -> List("sonar4bamboo.admin.server.error.wrongversion")), fieldErrors(form("Old")))
    assertEquals(0, dao.count())
  }

  @Test def editUpdateAndRemoveAStoredServer(): Unit = {
    val id = dao.create(SonarServerAdminTest.server(sonar.getUrl, token = "squ_admin", edition = "COMMUNITY_EDITION")).getID
    val edit = action(_.serverConfigId = id)
    assertEquals(Action.ERROR, edit.doEdit())
    assertEquals(noLicence, errors(edit))
    val update = action { a =>
      form("Stored")(a) // its own name is no clash
      a.serverConfigId = id
      a.serverUsertoken = edit.serverUsertoken // the form sends back the stored (encrypted) token
      a.authMode = edit.authMode
      a.sonarEdition = "COMMERCIAL_EDITION"
    }
    // ERROR only for the licence. The row now has the new edition, and its token still decrypts to
    // squ_admin, so the encrypted value sent back does not get encrypted a second time.
    assertEquals(Action.ERROR, update.doUpdate())
    assertEquals(noLicence, errors(update))
    assertEquals(List("Stored" -> "COMMERCIAL_EDITION"), listed)
    assertEquals("squ_admin", encryption.decrypt(dao.findById(id).get.getServerUsertoken))

    val confirm = action(_.serverConfigId = id)
    // doDelete only loads the server for confirmation, as its edition shows; doRemove is the call
    // that deletes the row.
    assertEquals(Action.ERROR, confirm.doDelete())
    assertEquals("COMMERCIAL_EDITION", confirm.sonarEdition)
    assertEquals(Action.ERROR, action(_.serverConfigId = id).doRemove())
    assertEquals(0, dao.count())
    // Once the row is gone, each command reports the missing server ahead of the licence message.
    for (command <- List[SonarServerConfigAction => String](_.doEdit(), _.doDelete(), _.doRemove())) {
      val missing = action(_.serverConfigId = id)
      assertEquals(Action.ERROR, command(missing))
      assertEquals("sonar4bamboo.admin.no.server.found" :: noLicence, errors(missing))
    }
  }

  @Test def listingDetectsAndStoresAMissingEditionWithTheServersOwnToken(): Unit = {
    // With this plugin installed, the edition detected is COMMUNITY_EDITION_BRANCH.
    sonar.addPlugin("communityBranchPlugin")
    val id = dao.create(SonarServerAdminTest.server(sonar.getUrl, token = "squ_admin")).getID
    assertEquals(List("Stored" -> "COMMUNITY_EDITION_BRANCH"), listed)
    // Listing wrote the detected edition back into the row, not just onto the page.
    assertEquals("COMMUNITY_EDITION_BRANCH", dao.findById(id).get.getSonarEdition)
  }

  @Test def usagePageFindsThePlansWhoseTasksUseTheServer(): Unit = {
    val id = dao.create(SonarServerAdminTest.server(sonar.getUrl)).getID
    val plans = new PlanManager
    // Only P-USES has both a task of this app's scanner key and this server's id; P-OTHER names
    // another id and P-FOREIGN another task key.
    for ((key, pluginKey, serverId) <- List(("P-USES", IncludeBambooKeyProvider.appKey + ":scanner", id),
        ("P-OTHER", IncludeBambooKeyProvider.appKey + ":scanner", id + 1), ("P-FOREIGN", "com.example:task", id))) {
      val job = new Job(key + "-JOB1", "Job")
      job.addTaskDefinition(new TaskDefinition(1, pluginKey, Map(ChosenSonarConfigIdField -> serverId.toString).asJava))
      val stage = new Stage("Stage")
      stage.addJob(job)
      val plan = new Plan(key, key)
      plan.addStage(stage)
      plans.addPlan(plan)
    }
    val usage = new SonarServerUsageAction(dao, plans)
    usage.serverConfigId = id
    assertEquals("Stored", usage.getServerConfigName)
    assertEquals(List("P-USES"), usage.getPlansUsingThisServerConfig.asScala.map(_.getKey).toList)
  }
}
