/*
 * Builds a comment map whose author is nested as the user map from toRestMap.
 */
package ch.callavan.bitbucket.dc.rest.model

import java.util

import com.atlassian.bitbucket.comment.Comment

import scala.jdk.CollectionConverters.*

class RestComment(values: util.Map[String, Any]) extends util.LinkedHashMap[String, Any](values) {
  private def this() = this(new util.HashMap[String, Any])

  /**
   * Going through toString lets a boxed Int or Long id be read.
   */
  def getId(): Int = get("id").toString.toInt
}

def toRestComment(comment: Comment): RestComment = {

  new RestComment(Map[String, Any](
    "id" -> comment.getId,
    "version" -> comment.getVersion.toString,
    "text" -> comment.getText,
    "author" -> toRestMap(comment.getAuthor)
  ).asJava)
}
