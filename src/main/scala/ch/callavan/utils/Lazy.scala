/*
 * Stores a lazily computed value in an AtomicReference: Left holds a name, logger and thunk until
 * the first read, Right holds the result, and constLazy starts out already computed.
 */
package ch.callavan.utils

import ch.callavan.atlassian.Logging

/** This allows another Thread to compute the value if it is wanted by 2 Threads
  * at the same time.
  */
object Lazy {

  import java.util.concurrent.atomic.AtomicReference

  def apply[T](initial: (String, Logging, () => T)): AtomicReference[Either[(String, Logging, () => T), T]] =
    new AtomicReference(Left(initial))

  def constLazy[T](value: T): AtomicReference[Either[(String, Logging, () => T), T]] =
    new AtomicReference(Right(value))

  def value[T](ref: AtomicReference[Either[(String, Logging, () => T), T]]): T =
    ref.get match {
      case initial @ Left((name, log, f)) =>
        val result = f()
        // If another thread stored its result first, this result is dropped, a warning is logged
        // and the stored one is returned.
        if (!ref.compareAndSet(initial, Right(result))) {
          log.warn("Potential performance issue: concurrent computation of Lazy value for " + name + ".")
          ref.get.getOrElse(throw IllegalStateException("expected Lazy to be set with a value"))
        } else {
          result
        }
      case Right(value) => value
    }
}
