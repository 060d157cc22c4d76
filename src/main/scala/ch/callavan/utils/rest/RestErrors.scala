package ch.callavan.utils.rest

import io.circe.{Decoder, Codec}
import io.circe.derivation.ConfiguredCodec
import io.circe.parser._
import scala.jdk.CollectionConverters._

case class RestErrors(errors: Seq[RestErrorMessage]) extends AsRestEntity {
  override def asRestEntity: java.util.Map[String, ?] = Map("errors" -> errors.map(_.asRestEntity).asJava).asJava
}
object RestErrors {

  def apply(message: RestErrorMessage): RestErrors = RestErrors(Seq(message))
  def apply(message: String): RestErrors           = RestErrors(RestErrorMessage(message))
  def apply(context: String, message: String): RestErrors =
    RestErrors(RestErrorMessage(context, message))
  def apply(maybeContext: Option[String], message: String): RestErrors =
    // None gives a message without context; Some gives one with it.
    maybeContext.fold(RestErrors(message))(RestErrors(_, message))

  /** Decodes a REST response body which might either contain an array of [[RestErrorMessage]] or a [[RestErrors]]
    * object.
    *
    * @return
    *   either a list of [[RestErrorMessage.TypedRestErrorMessage]] or, in case the body was unparseable, a singleton
    *   list of [[RestErrorMessage.TypedRestErrorMessage]] built from a message with the body as its text.
    */
  def decodeRestErrorsBody[Data](body: String)(
      implicit dataDecoder: Decoder[Data]): Seq[RestErrorMessage.TypedRestErrorMessage[Data]] = {
    // Any entry whose data fails to decode fails the whole list; the fold keeps the first such
    // error.
    def toTyped(errors: Seq[RestErrorMessage]) =
      errors
        .map(_.toTyped[Data])
        .foldLeft(
          Right(Seq.empty[RestErrorMessage.TypedRestErrorMessage[Data]]): Either[
            io.circe.Error,
            Seq[RestErrorMessage.TypedRestErrorMessage[Data]]]
        ) { (maybeAcc, maybeNext) =>
          for {
            acc  <- maybeAcc
            next <- maybeNext
          } yield acc :+ next
        }

    // The wrapped object is tried before a bare array. A toTyped failure on the object form does
    // not retry the array form. Any failure ends in one message holding the raw body.
    decode[RestErrors](body)
      .map(_.errors)
      .orElse(decode[Seq[RestErrorMessage]](body))
      .flatMap(toTyped)
      .getOrElse(Seq(RestErrorMessage(body).toTypedNothing))
  }

  given Codec[RestErrors] = ConfiguredCodec.derived
}
