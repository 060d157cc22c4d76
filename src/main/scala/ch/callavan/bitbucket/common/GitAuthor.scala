/*
 * Git commit author keyed by email, with no alternative names and a derived circe JSON codec.
 */
package ch.callavan.bitbucket.common

import io.circe.Codec

case class GitAuthor(name: String, email: String) extends GenericPerson derives Codec {
  override def userKey: String = email
  override def alternativeNames: Set[String] = Set.empty
}
