/*
 * Identifies a pull request by numeric repository and pull request ids plus project key and slug,
 * with a compact key, a readable label and circe JSON codecs.
 */
package ch.callavan.bitbucket.dc

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class PullRequestRef(
    repoId: Int,
    pullRequestId: Long,
    projectKey: String,
    repoSlug: String
) {
  /**
   * Only the two numeric ids go into the key: repoId 12 and pullRequestId 345 give "12-345".
   */
  val serializedRef: String = s"${repoId.toString}-${pullRequestId.toString}"

  def debugString: String =
    s"PullRequest#$projectKey/$repoSlug/$pullRequestId"
}

object PullRequestRef {
  /**
   * The default configuration keeps JSON field names equal to the case class field names.
   */
  implicit lazy val encoder: Encoder[PullRequestRef] =
    ConfiguredEncoder.derived[PullRequestRef](using Configuration.default)

  implicit lazy val decoder: Decoder[PullRequestRef] =
    ConfiguredDecoder.derived[PullRequestRef](using Configuration.default)
}
