/*
 * Adapts Bitbucket's Java APIs to Scala. It turns a page-fetching function into an Iterable, runs
 * an operation with temporary project read permission, and converts between Optional and Option
 * while passing null through unchanged. It also adds Future helpers that log a failure and rethrow
 * it. They are used by scheduleFuture, which runs a function after a delay and reports its outcome
 * through a Promise.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging

import java.util.Optional
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.user.SecurityService
import com.atlassian.bitbucket.util.{Page, PageProvider, PageRequest, UncheckedOperation}

import java.util.concurrent.{ScheduledExecutorService, TimeUnit}
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters.*
import scala.util.Try
import scala.concurrent.duration.FiniteDuration

object Utils {

  def page[A](
      limit: Int,
      start: Int = 0
  )(f: PageRequest => Page[A]): Iterable[A] = {

    // f is the PageProvider for every page request, and the first request is built from start and
    // limit, so page(limit = 999)(f) starts at offset 0.
    new com.atlassian.bitbucket.util.PagedIterable[A](
      new PageProvider[A]:
        override def get(pageRequest: PageRequest): Page[A] =
          f(pageRequest)
      ,
      com.atlassian.bitbucket.util.PageUtils.newRequest(start, limit)
    ).asScala
  }

  def executeWithProjectRead[T](
      op: () => T,
      securityService: SecurityService
  ): T = {
    // The permission is elevated only for the duration of call; the message string gives the
    // reason for the elevation.
    securityService
      .withPermission(
        Permission.PROJECT_READ,
        "Project read permissions needed when repository is in a project where this user has no access to"
      )
      .call(new UncheckedOperation[T] {
        override def perform(): T = op()
      })
  }

  implicit class RichJOption[T](val optional: Optional[T]) {
    def asScala: Option[T] =
      // A null Optional maps to null rather than None, so callers must still null-check.
      if (optional eq null)
        null // scalafix:ok DisableSyntax.null
      else if (optional.isPresent) Option(optional.get())
      else None
  }

  implicit class RichOption[T](val option: Option[T]) {
    def asJava: Optional[T] =
      if (option eq null)
        null // scalafix:ok DisableSyntax.null
      else if (option.isDefined) Optional.of(option.get)
      else Optional.empty[T]()
  }

  implicit class LoggingFuture[T](val f: Future[T]) extends AnyVal {

    def withFailureLogging(l: Logging, message: String)(implicit
        ec: ExecutionContext
    ): Future[T] = f.recover { case t: Throwable =>
      l.error(message, t)
      throw t
    }

    def withPrintStackTraceOnFailure(implicit
        ec: ExecutionContext
    ): Future[T] = f.recover { case t: Throwable =>
      t.printStackTrace()
      throw t
    }
  }

  object RichScheduledExecutorService {

    def scheduleFuture[T](
        scheduledExecutor: ScheduledExecutorService,
        l: Logging,
        f: () => T,
        delay: FiniteDuration
    ): Future[T] = {
      // This context is only needed by withFailureLogging's recover, so the logging callback also
      // runs on the scheduled executor.
      implicit lazy val ec: ExecutionContext =
        ExecutionContext.fromExecutor(scheduledExecutor)
      val p = Promise[T]()
      // Try captures anything f throws, so the promise fails instead of the exception being
      // swallowed by the executor's task wrapper.
      val task: Runnable = () => p.complete(Try(f()))
      scheduledExecutor.schedule(
        task,
        delay.toMillis,
        TimeUnit.MILLISECONDS
      )
      p.future.withFailureLogging(l, "Failed to run scheduled task")
    }
  }
}
