/*
 * Lists the Bamboo plans whose tasks from this plugin are set to a given Sonar server config, for
 * a global admin page. Struts binds serverConfigId first; getServerConfigName looks the name up
 * through the DAO (null when absent), and getPlansUsingThisServerConfig walks every plan, stage,
 * job and task definition unrestricted, capped at getMaxPlansToShow.
 */
package ch.callavan.bamboo.sonar4bamboo.config

import ch.callavan.bamboo.sonar4bamboo.tasks.SonarTaskConfigConstants._
import ch.callavan.bamboo.sonar4bamboo.{IncludeBambooKeyProvider, Logging}
import com.atlassian.bamboo.configuration.GlobalAdminAction
import com.atlassian.bamboo.plan.{Plan, PlanManager}

import scala.annotation.meta.{beanGetter, beanSetter}
import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._

class SonarServerUsageAction(
  sonarServerConfigDao: SonarServerConfigDao,
  planManager: PlanManager
) extends GlobalAdminAction with Logging {

  // placed on the generated bean getter and setter of properties
  private type StrutsParameter = org.apache.struts2.interceptor.parameter.StrutsParameter @beanGetter @beanSetter

  @StrutsParameter @BeanProperty var serverConfigId: Integer = _

  /**
   * Does no work itself; the page reads its data through the getters below.
   */
  override def doDefault(): String = Action.SUCCESS

  @StrutsParameter(depth = 0)
  def getMaxPlansToShow: Int = 100

  @StrutsParameter(depth = 0)
  def getServerConfigName: String =
    sonarServerConfigDao.findById(serverConfigId).map(_.getServerName).orNull

  @StrutsParameter(depth = 2)
  def getPlansUsingThisServerConfig: java.util.List[Plan] = {
    val plans: Iterator[Plan] = for {
      plan <- planManager.getAllPlansUnrestricted.asScala.iterator
      stage <- plan.getStages.asScala.iterator
      job <- stage.getJobs.asScala.iterator
      task <- job.getTaskDefinitions.asScala.iterator
      // The stored config id is compared as a string. A plan is yielded once per matching task;
      // distinct below lists it once.
      if task.getPluginKey.startsWith(IncludeBambooKeyProvider.appKey) &&
        Option(task.getConfiguration.get(ChosenSonarConfigIdField)).contains(serverConfigId.toString)
    } yield plan
    // Calling distinct before take makes the cap count distinct plans, so a plan with three
    // matching tasks uses one of the 100 places.
    plans.distinct.take(getMaxPlansToShow).toList.asJava
  }

}
