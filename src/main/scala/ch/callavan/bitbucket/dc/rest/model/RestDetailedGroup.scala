/*
 * Maps a group, or just a group name, to a map holding the name and whether the group is
 * deletable.
 */
package ch.callavan.bitbucket.dc.rest.model

import java.util

import com.atlassian.bitbucket.user.DetailedGroup

import scala.jdk.CollectionConverters.*

object RestDetailedGroup {

  def apply(group: DetailedGroup): util.Map[String, Any] = {
    toRestMap(group.getName, group.isDeletable)
  }

  def apply(groupName: String): util.Map[String, Any] = {
    // With a name alone, deletable falls back to the default false.
    toRestMap(groupName)
  }

  private def toRestMap(name: String, isDeletable: Boolean = false): util.Map[String, Any] = {
    Map[String, Any](
      "name" -> name,
      "deletable" -> isDeletable
    ).asJava
  }

}
