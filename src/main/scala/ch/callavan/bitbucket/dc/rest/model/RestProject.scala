/*
 * Turns a Bitbucket Project into an insertion-ordered map of its id, name and key, with getters
 * that read the id and key back.
 */
package ch.callavan.bitbucket.dc.rest.model

import com.atlassian.bitbucket.project.Project

import scala.jdk.CollectionConverters.*

class RestProject(
  values: java.util.Map[String, Any]
) extends java.util.LinkedHashMap[String, Any](values) {

  private def this() = this(new java.util.HashMap[String, Any]())

  /**
   * Converting with toString and then toInt accepts either a stored Int or a numeric string, but a
   * missing id throws.
   */
  def getId(): Int = get("id").toString.toInt

  def getKey(): String = get("key").asInstanceOf[String]

}

def toRestProject(project: Project): RestProject =
  new RestProject(Map(
    "id" -> project.getId,
    "name" -> project.getName,
    "key" -> project.getKey
  ).asJava)
