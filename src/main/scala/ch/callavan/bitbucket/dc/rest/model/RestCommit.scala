/*
 * Holds commit fields in an ordered string-keyed map for REST output; toRestCommit fills id,
 * displayId, message and author from a Bitbucket Commit, and the getters read keys back.
 */
package ch.callavan.bitbucket.dc.rest.model

import java.util

import com.atlassian.bitbucket.commit.Commit

import scala.jdk.CollectionConverters.*

/**
 * Copies the given entries, so later changes to the source map don't show here.
 */
class RestCommit(values: util.Map[String, AnyRef]) extends util.LinkedHashMap[String, AnyRef](values) {
  private def this() = this(new util.HashMap[String, AnyRef])

  /**
   * The commit's hash, as text.
   */
  def getId(): String = get("id").asInstanceOf[String]
  /**
   * Returns null when the key is absent; a non-String value throws ClassCastException.
   */
  def getDisplayId(): String = get("displayId").asInstanceOf[String]
}

/**
 * author nests only name and email.
 */
def toRestCommit(commit: Commit): RestCommit = new RestCommit(Map[String, AnyRef](
  "id" -> commit.getId,
  "displayId" -> commit.getDisplayId,
  "message" -> commit.getMessage,
  "author" -> toRestPerson(commit.getAuthor)
).asJava)
