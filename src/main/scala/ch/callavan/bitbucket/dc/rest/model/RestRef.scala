/*
 * Defines a map-backed ref with id and displayId getters, plus a converter that builds a
 * RestPullRequestRef from a pull-request ref's id, display id, latest commit and repository, with
 * the repository converted by toRestRepo.
 */
package ch.callavan.bitbucket.dc.rest.model

import com.atlassian.bitbucket.pull.PullRequestRef

import scala.jdk.CollectionConverters.*

class RestRef(
  values: java.util.Map[String, Any]
) extends java.util.LinkedHashMap[String, Any](values) {

  private def this() = this(new java.util.HashMap[String, Any]())

  def getId(): Int = get("id").toString.toInt

  /**
   * The value is cast rather than converted, so a displayId that is not a String throws
   * ClassCastException.
   */
  def getDisplayId(): String = get("displayId").asInstanceOf[String]

}

def toRestPullRequestRef(ref: PullRequestRef): RestPullRequestRef =
  new RestPullRequestRef(Map(
    "id" -> ref.getId,
    "displayId" -> ref.getDisplayId,
    "latestCommit" -> ref.getLatestCommit,
    "repository" -> toRestRepo(ref.getRepository)
  ).asJava)
