package ch.callavan.bitbucket.dc.settings

import scala.util.Try

/**
 * Abstracts the encoding and decoding of a setting value of type `T`.
 *
 * @tparam T the type of the setting value
 */
trait StringCodec[T] {

  /**
   * Encodes the value as a string.
   */
  def encode(t: T): String

  /**
   * Tries to decode the value from its string representation.
   */
  def decode(str: String): Either[Throwable, T]

}

object StringCodec {

  def apply[T](implicit codec: StringCodec[T]): StringCodec[T] = codec

  /**
   * Provides a string codec for type `Boolean`
   */
  given StringCodec[Boolean] = new StringCodec[Boolean] {
    override def encode(b: Boolean): String = b.toString
    // Scala's toBoolean accepts "true" or "false" in any letter case. Anything else gives a Left.
    override def decode(str: String): Either[Throwable, Boolean] = Try(str.toBoolean).toEither
  }

  /**
   * Provides a string codec for type `String`
   */
  given StringCodec[String] = new StringCodec[String] {
    override def encode(str: String): String = str
    override def decode(str: String): Either[Throwable, String] = Right(str)
  }

  given [T: Numeric]: StringCodec[T] = new StringCodec[T] {
    override def encode(t: T): String = t.toString
    override def decode(str: String): Either[Throwable, T] =
      // An unparseable string becomes an IllegalArgumentException. Example: "1.5" for Int.
      summon[Numeric[T]].parseString(str).toRight(new IllegalArgumentException(s"Malformed numeric (${summon[Numeric[T]]}) value: $str"))
  }

  /**
   * Some(5) is stored as "Some:5" and None as "None". For Option[String], Some("None") becomes
   * "Some:None", which stays distinct from None.
   */
  given [T](using tCodec: StringCodec[T]): StringCodec[Option[T]] = new StringCodec[Option[T]] {
    override def encode(t: Option[T]): String = t match {
      case None    => "None"
      case Some(t) => s"Some:${tCodec.encode(t)}"
    }
    override def decode(str: String): Either[Throwable, Option[T]] = str match {
      case "None"                    => Right(None)
      // Only the first prefix is removed, so nested options round-trip. Example: "Some:None"
      // decodes to Some(None).
      case s if s.startsWith("Some:") => tCodec.decode(s.drop("Some:".length)).map(Some(_))
      case s =>
        Left(
          new IllegalArgumentException(s"'$s' is not a proper representation of an option.")
        )
    }
  }

}
