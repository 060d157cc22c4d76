/*
 * Wraps the host's pull request template service, reached by reflection, so callers can read, set
 * and delete a template per scope: get the invoker from service, pass it to each call, and read
 * returned templates through PullRequestTemplate.
 */
package ch.callavan.bitbucket.dc.repository

import ch.callavan.atlassian.dc.reflection.AtlassianServiceReflectionUtils._
import ch.callavan.atlassian.dc.reflection.Invoker
import ch.callavan.atlassian.dc.reflection.Invoker.invoke
import com.atlassian.bitbucket.scope.Scope

import scala.jdk.OptionConverters._

object PullRequestTemplateService {

  /**
   * A def, so the bean lookup reruns on every access; when it finds nothing, an
   * IllegalStateException is thrown.
   */
  def service: Invoker[AnyRef] = getTaggedBeanFromHostApplicationContext(
    "com.atlassian.bitbucket.dmz.pull.template.DmzPullRequestTemplateService"
  ).getOrElse(
    throw new IllegalStateException(serviceNotExistingError("Pull Request Template Service not found"))
  )

  /**
   * The Java Optional becomes a Scala Option, empty when the scope has no template.
   */
  def getTemplate(service: Invoker[AnyRef], scope: Scope): Option[AnyRef] =
    service.invoke[java.util.Optional[AnyRef]]("getTemplate", scope).toScala

  def deleteTemplate(service: Invoker[AnyRef], scope: Scope): Boolean =
    service.invoke[Boolean]("deleteTemplate", scope)

  def setTemplate(
    service: Invoker[AnyRef],
    scope: Scope,
    description: String,
    enabled: Boolean
  ) = service.invoke[AnyRef]("setTemplate", scope, description, enabled)

  /**
   * Templates come back untyped, so each accessor calls its getter reflectively.
   */
  object PullRequestTemplate {

    def description(prTemplate: AnyRef): String = prTemplate.invoke[String]("getDescription")

    def scope(prTemplate: AnyRef): Scope = prTemplate.invoke[Scope]("getScope")

    def isEnabled(prTemplate: AnyRef): Boolean = prTemplate.invoke[Boolean]("isEnabled")

  }
}
