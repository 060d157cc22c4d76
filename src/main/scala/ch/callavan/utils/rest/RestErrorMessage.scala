/*
 * Models a REST error body in two forms: this class carries its extra data as raw JSON, while
 * TypedRestErrorMessage carries it as a Scala value. toTyped decodes the JSON into the typed form,
 * and TypedRestErrorMessage.untyped encodes it back. asRestEntity flattens the untyped form into a
 * Java map. The constructor is private, so untyped instances come from the companion's apply
 * overloads or from untyped.
 */
package ch.callavan.utils.rest

import io.circe.*
import io.circe.derivation.{ConfiguredCodec, ConfiguredDecoder, ConfiguredEncoder}

import java.util
import scala.jdk.CollectionConverters.*

/**
 * The data transfer object for REST API errors.
 *
 * @param context the context in which the error occurred
 * @param message a human-readable error message
 * @param exceptionName the canonical class name of the exception, if the error was created from one
 * @param messageData arbitrary JSON
 */
case class RestErrorMessage private (
  context: Option[RestErrorMessage.Context],
  message: String,
  exceptionName: Option[String],
  messageData: Option[Json]
) extends AsRestEntity {

  type JavaRepr = util.Map[String, Object]

  /**
   * Absent options become null map values. messageData goes through Encoder[Option[Json]], so None
   * turns into JSON null before jsonToJava converts it.
   */
  override def asRestEntity: util.Map[String, Object] = RestErrorMessage.javaRestErrorMessageRepr(Map(
    "context" -> context.map(_.toString).getOrElse(null),
    "message" -> message,
    "messageData" -> jsonToJava(Encoder[Option[Json]].apply(messageData)).asInstanceOf[Object],
    "exceptionName" -> exceptionName.getOrElse(null)
  ).asJava)

  /**
   * With no data this always succeeds with messageData None. Otherwise a decoding failure is
   * returned as Left. Every other field is copied unchanged.
   */
  def toTyped[Data](implicit decoder: Decoder[Data]): Either[Throwable, RestErrorMessage.TypedRestErrorMessage[Data]] = messageData match {
    case None => Right(RestErrorMessage.TypedRestErrorMessage(
      context = context,
      message = message,
      exceptionName = exceptionName,
      messageData = None
    ))
    case Some(jsonData) => decoder.decodeJson(jsonData)
      .map { data =>
        RestErrorMessage.TypedRestErrorMessage(
          context = context,
          message = message,
          exceptionName = exceptionName,
          messageData = Some(data)
        )
      }
  }

  /**
   * Any messageData is dropped, since no value of type Nothing can exist to hold it.
   */
  def toTypedNothing: RestErrorMessage.TypedRestErrorMessage[Nothing] = RestErrorMessage.TypedRestErrorMessage[Nothing](
    context = context,
    message = message,
    exceptionName = exceptionName,
    messageData = None
  )
}

object RestErrorMessage {

  def apply(message: String): RestErrorMessage = new RestErrorMessage(None, message, None, None)

  def apply(context: Context, message: String): RestErrorMessage = new RestErrorMessage(Some(context), message, None, None)

  /**
   * Keeps the exception's class name next to its message, so clients can tell error kinds apart
   * without parsing text.
   */
  def apply(context: Context, e: Exception): RestErrorMessage = new RestErrorMessage(
    Some(context),
    e.getLocalizedMessage,
    Some(e.getClass.getCanonicalName),
    None
  )

  def apply(e: Throwable): RestErrorMessage = new RestErrorMessage(
    None,
    e.getLocalizedMessage,
    Some(e.getClass.getCanonicalName),
    None
  )

  /**
   * The message starts empty. Use withMessage to add human-readable text.
   */
  def fromData[Data](context: Context, data: Data): TypedRestErrorMessage[Data] = TypedRestErrorMessage(
    context = Some(context),
    message = "",
    exceptionName = None,
    messageData = Some(data)
  )

  def fromData[Data](data: Data): TypedRestErrorMessage[Data] = TypedRestErrorMessage(
    context = None,
    message = "",
    exceptionName = None,
    messageData = Some(data)
  )

  case class TypedRestErrorMessage[Data](
    context: Option[RestErrorMessage.Context],
    message: String,
    exceptionName: Option[String],
    messageData: Option[Data]
  ) {

    def withMessage(m: String): TypedRestErrorMessage[Data] = this.copy(message = m)
  }

  object TypedRestErrorMessage {
    /**
     * The inverse of toTyped: each data value is encoded with the given Encoder, and None stays
     * None.
     */
    def untyped[Data](error: TypedRestErrorMessage[Data])(implicit encoder: Encoder[Data]): RestErrorMessage = new RestErrorMessage(
      context = error.context,
      message = error.message,
      exceptionName = error.exceptionName,
      messageData = error.messageData.map(encoder.apply)
    )

    given [Data: Encoder]: Encoder[TypedRestErrorMessage[Data]] = ConfiguredEncoder.derived
    given [Data: Decoder]: Decoder[TypedRestErrorMessage[Data]] = ConfiguredDecoder.derived
  }

  /**
   * Opaque outside this object, so callers cannot pass a bare String as a Context.
   */
  opaque type Context = String

  object Context {
    type ProductTermContext = Context
    type UserRoleContext = Context

    /**
     * Inside the companion Context is a String, so both directions of the codec are identity
     * mappings on JSON strings.
     */
    given Codec[Context] = Codec.from(
      Decoder.decodeString.map(s => s),
      Encoder.encodeString.contramap(_.toString)
    )
  }

  type JavaRestErrorMessageRepr = java.util.Map[String, Object]

  object JavaRestErrorMessageRepr {
    /**
     * Gives null as the "no error entity" value for Java-facing callers.
     */
    def none: JavaRestErrorMessageRepr = null
  }

  /**
   * An identity function that only re-types the map as the class's JavaRepr.
   */
  private def javaRestErrorMessageRepr(m: JavaRestErrorMessageRepr): RestErrorMessage#JavaRepr = m

  given Codec[RestErrorMessage] = ConfiguredCodec.derived
}
