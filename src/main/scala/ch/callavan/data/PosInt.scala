/*
 * Defines PosInt, an Int limited to values above zero, with checked constructors and a circe codec
 * that rejects non-positive input.
 */
package ch.callavan.data

import io.circe.{Codec, Decoder, Encoder}

opaque type PosInt = Int

object PosInt:
  val MinValue: PosInt = 1
  val MaxValue: PosInt = Int.MaxValue

  def isPosInt(n: Int): Boolean = n > 0

  private def failure(neg: Int): String = s"Number $neg is not positive!"

  def fromInt(n: Int): Option[PosInt] =
    Option.when(isPosInt(n))(n)

  def fromIntOrMin(n: Int): PosInt =
    // Any zero or negative input falls back to 1.
    if isPosInt(n) then n else PosInt.MinValue

  def fromString(s: String): Option[PosInt] =
    s.toIntOption.filter(isPosInt)

  object codecs:
    /**
     * Decoding validates; encoding writes the raw Int.
     */
    def custom(errMsg: Int => String): Codec[PosInt] =
      Codec.from(
        Decoder[Int].emap(n => Either.cond(isPosInt(n), n, errMsg(n))),
        Encoder[Int]
      )

    object generic:
      given Codec[PosInt] = custom(failure)
