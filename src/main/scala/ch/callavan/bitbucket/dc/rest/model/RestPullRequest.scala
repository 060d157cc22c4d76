/*
 * Turns a Bitbucket PullRequest into a map of its id, title and description, plus both of its refs
 * converted by toRestPullRequestRef.
 */
package ch.callavan.bitbucket.dc.rest.model

import com.atlassian.bitbucket.pull.PullRequest

import scala.jdk.CollectionConverters.*

class RestPullRequest(
  values: java.util.Map[String, Any]
) extends java.util.LinkedHashMap[String, Any](values) {

  private def this() = this(new java.util.HashMap[String, Any]())

  def getId(): Int = get("id").toString.toInt

}

def toRestPullRequest(pullRequest: PullRequest): RestPullRequest =
  // A Scala Map with five entries is a hash map, so the key order copied into this ordered map
  // follows hashing rather than the order listed here.
  new RestPullRequest(Map(
    "id" -> pullRequest.getId,
    "title" -> pullRequest.getTitle,
    "description" -> pullRequest.getDescription,
    "toRef" -> toRestPullRequestRef(pullRequest.getToRef),
    "fromRef" -> toRestPullRequestRef(pullRequest.getFromRef)
  ).asJava)
