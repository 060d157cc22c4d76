/*
 * Identifies a repository by parent key plus slug; circe-encodable, displayed as "key/slug".
 */
package ch.callavan.bitbucket.common

import io.circe.Codec

final case class PlatformRepository(parentKey: String, repoSlug: String) derives Codec {
  def display = s"$parentKey/$repoSlug"
}
