/*
 * Gives every PlatformUser an ordering by userKey and a circe JSON codec. Decoding builds the
 * private case class. Encoding copies any implementation's key and names into that class first.
 */
package ch.callavan.bitbucket.common

import io.circe.Codec
import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredCodec

object PlatformUser {

  given Ordering[PlatformUser] = Ordering[String].on(_.userKey)

  // JSON member names are the impl fields without their "0" suffix
  given Configuration = Configuration.default.withDefaults.withTransformMemberNames(_.stripSuffix("0"))

  private case class PlatformUserImpl(userKey0: String, alternativeNames0: Set[String] = Set.empty) extends PlatformUser {
    override def userKey: String = userKey0
    override def alternativeNames: Set[String] = alternativeNames0
  }

  private given Codec[PlatformUserImpl] = ConfiguredCodec.derived

  given Codec[PlatformUser] = Codec.from(
    Decoder[PlatformUserImpl].map(identity),
    Encoder[PlatformUserImpl].contramap(user => PlatformUserImpl(user.userKey, user.alternativeNames))
  )
}

trait PlatformUser extends GenericPerson
