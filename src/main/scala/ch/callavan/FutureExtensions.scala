/*
 * Runs an asynchronous function over a sequence one element at a time, keeping input order in the
 * result's collection type; a failed future stops the remaining elements from starting.
 */
package ch.callavan

import scala.collection.BuildFrom
import scala.concurrent.{ ExecutionContext, Future }

object FutureExtensions {
  def traverseSequentially[A, B, S[X] <: Seq[X]](as: S[A])(
      f: A => Future[B])(implicit bf: BuildFrom[S[A], B, S[B]], ec: ExecutionContext): Future[S[B]] =
    as.toList match {
      case Nil          => Future.successful(bf.fromSpecific(as)(Nil))
      case head :: tail =>
        // the next element is only started once the previous one has completed
        f(head).flatMap { headMapped =>
          for {
            tailMapped <- traverseSequentially(tail)(f)
          } yield bf.fromSpecific(as)(headMapped +: tailMapped)
        }
    }
}
