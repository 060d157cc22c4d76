/*
 * Wraps a value with the ClassTag that names its declared type, so reflective calls can find
 * methods by declared parameter types and pass the wrapped values as arguments. The given
 * Conversion lets plain values be passed where an Invoker argument is expected. tryInvoke turns
 * any non-fatal failure into None, and invokeErr turns an E thrown by the target into Left.
 */
package ch.callavan.atlassian.dc.reflection

import java.lang.reflect.InvocationTargetException
import scala.reflect.ClassTag
import scala.util.control.NonFatal
import ch.callavan.atlassian.Logging

final case class Invoker[A](a: A, ct: ClassTag[A]):

  def cast[U]: Invoker[U] =
    this.asInstanceOf[Invoker[U]]

  /**
   * The method is looked up on ct's runtime class rather than a.getClass, so a tag for an
   * interface finds methods declared on that interface.
   */
  def invoke[R](method: String, args: Invoker[?]*): R =
    Invoker.invoke(a, ct.runtimeClass, method, args*)

  /**
   * Like invoke, but an E thrown by the method itself goes to onError and comes back as Left.
   */
  def invokeErr[E <: Throwable, R](using onError: E => Unit)(method: String, args: Invoker[?]*)(using et: ClassTag[E]): Either[E, R] =
    try Right(invoke[R](method, args*))
    catch
      // Only exceptions thrown by the target method arrive wrapped in InvocationTargetException,
      // so lookup failures such as NoSuchMethodException, and causes not of type E, propagate
      // unchanged.
      case e: InvocationTargetException if et.runtimeClass.isInstance(e.getCause) =>
        val err = e.getCause.asInstanceOf[E]
        onError(err)
        Left(err)

object Invoker extends Logging:
  given [A](using ct: ClassTag[A]): Conversion[A, Invoker[A]] with
    override def apply(a: A): Invoker[A] = Invoker(a, ct)

  def tagged[T](tag: ClassTag[T], service: T): Invoker[T] =
    val clazz = tag.runtimeClass
    assert(clazz.isInstance(service), s"Service $service is not of type $clazz")
    Invoker(service, tag)

  def tagged[T](service: T)(using tag: ClassTag[T]): Invoker[T] =
    tagged(tag, service)

  def invoke[R](obj: Any, method: String, args: Invoker[?]*): R =
    invoke(obj, obj.getClass, method, args*)

  def invoke[R](obj: Any, clazz: Class[?], method: String, args: Invoker[?]*): R =
    // Parameter types come from each argument's ClassTag, not its runtime class; an Int argument
    // tagged ClassTag.Int looks up a primitive int parameter.
    clazz
      .getMethod(method, args.map(_.ct.runtimeClass)*)
      .invoke(obj, args.map(_.a.asInstanceOf[Object])*)
      .asInstanceOf[R]

  def tryInvoke[R](obj: Any, method: String, args: Invoker[?]*): Option[R] =
    try
      Some(invoke(obj, method, args*))
    catch
      case NonFatal(e) =>
        debug(s"Failed to do reflective invocation of $method on $obj", e)
        None
