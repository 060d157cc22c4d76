/*
 * Lets REST payloads present themselves as Java maps, and converts circe JSON into plain Java
 * values, recursing through arrays and objects.
 */
package ch.callavan.utils.rest

import io.circe.Json

import scala.jdk.CollectionConverters._

trait AsRestEntity {
  def asRestEntity: java.util.Map[String, _]

  protected[this] def jsonToJava(obj: Json): Any =
    // Numbers become java.math.BigDecimal, or null when toBigDecimal yields None.
    obj.fold(
      jsonNull = null,
      jsonBoolean = identity[Boolean],
      jsonNumber = _.toBigDecimal.map(_.bigDecimal).orNull[Any],
      jsonString = identity[String],
      jsonArray = _.map(jsonToJava).asJava,
      jsonObject = _.toMap.map { case (key, jsonValue) => key -> jsonToJava(jsonValue) }.asJava
    )
}
