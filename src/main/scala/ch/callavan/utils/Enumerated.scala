/*
 * Converts between enum cases and names: EnumeratedEnum zips a names tuple with an equally sized
 * tuple of singleton values into a lookup map.
 */
package ch.callavan.utils

import scala.reflect.{ClassTag, Enum}

trait Enumerated[T <: Enum] {

  def fromName(name: String): Option[T]

  def values: IArray[T]

  def name(t: T): String

}

object Enumerated {

  final class EnumeratedEnum[T <: Enum : ClassTag](nameTuple: Tuple, valueTuple: Tuple) extends Enumerated[T] {

    require(nameTuple.size == valueTuple.size)

    private val names: IArray[String] =
      nameTuple.toIArray.map(_.asInstanceOf[String])

    val values: IArray[T] =
      valueTuple.toIArray.map(_.asInstanceOf[ValueOf[T]].value)

    private val lookup: Map[String, T] = names.iterator.zip(values.iterator).toMap

    override def fromName(name: String): Option[T] = lookup.get(name)

    /**
     * Indexes names by ordinal, so the names tuple must list the cases in ordinal order.
     */
    override def name(t: T): String = names(t.ordinal)

  }

}
