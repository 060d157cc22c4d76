/*
 * Supplies circe JSON decoders and encoders for the Jira types, all derived with
 * Configuration.default, so JSON keys match the case-class field names exactly. Derivation of a
 * nested type finds its parts' instances among these same givens: JiraInfo uses JiraIssue, which
 * uses JiraFields, then JiraComments, then JiraComment. Importing the givens from this object is
 * needed wherever the types are parsed or written.
 */
package ch.callavan.bitbucket.common

import io.circe.Codec
import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredCodec
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

object JiraEncodings {
  given Decoder[JiraComment] = ConfiguredDecoder.derived(using Configuration.default)
  given Encoder[JiraComment] = ConfiguredEncoder.derived(using Configuration.default)
  given Decoder[JiraIssue] = ConfiguredDecoder.derived(using Configuration.default)
  given Encoder[JiraIssue] = ConfiguredEncoder.derived(using Configuration.default)
  /**
   * A Codec is both a Decoder and an Encoder, so this one given covers both directions for
   * JiraComments.
   */
  given Codec[JiraComments] = ConfiguredCodec.derived(using Configuration.default)
  given Codec[JiraFields] = ConfiguredCodec.derived(using Configuration.default)
  given Codec[JiraInfo] = ConfiguredCodec.derived(using Configuration.default)
}
