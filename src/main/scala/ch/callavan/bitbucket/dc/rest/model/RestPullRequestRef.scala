/*
 * Keeps pull request ref data in an insertion-ordered Java map with typed getters, and copies a
 * Bitbucket Ref's id, display id and latest commit into a RestRef map.
 */
package ch.callavan.bitbucket.dc.rest.model

import com.atlassian.bitbucket.repository.Ref

import scala.jdk.CollectionConverters.*

class RestPullRequestRef (
  values: java.util.Map[String, Any]
) extends java.util.LinkedHashMap[String, Any](values) {

  private def this() = this(new java.util.HashMap[String, Any]())

  def getId(): Int = get("id").toString.toInt

  /**
   * Returns null when "displayId" is absent; a non-String value fails the cast.
   */
  def getDisplayId(): String = get("displayId").asInstanceOf[String]

}

/**
 * Builds a RestRef, which has no repository entry, unlike toRestPullRequestRef.
 */
def toRestRef(ref: Ref): RestRef =
  new RestRef(Map(
    "id" -> ref.getId,
    "displayId" -> ref.getDisplayId,
    "latestCommit" -> ref.getLatestCommit
  ).asJava)
