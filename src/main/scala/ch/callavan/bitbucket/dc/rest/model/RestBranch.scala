/*
 * Wraps a branch's id, display id, latest commit and default flag in a mutable Java map that
 * RestBranch reads back through getters.
 */
package ch.callavan.bitbucket.dc.rest.model

import java.util

import com.atlassian.bitbucket.repository.Branch

import scala.jdk.CollectionConverters.*

class RestBranch(values: util.Map[String, AnyRef]) extends util.LinkedHashMap[String, AnyRef](values) {
  private def this() = this(new util.HashMap[String, AnyRef])

  /**
   * Parses the stored value's text, so only an id that is a decimal integer can be read.
   */
  def getId(): Int = get("id").toString.toInt
  def getDisplayId(): String = get("displayId").asInstanceOf[String]
}

def toRestBranch(branch: Branch): RestBranch = new RestBranch(Map[String, AnyRef](
  "id" -> branch.getId,
  "displayId" -> branch.getDisplayId,
  "latestCommit" -> branch.getLatestCommit,
  "isDefault" -> branch.getIsDefault.toString
).asJava)
