package ch.callavan.bitbucket.dc

import java.util.EnumSet
import java.util.concurrent.ExecutorService

import ch.callavan.atlassian.Logging
import com.atlassian.bitbucket.auth.AuthenticationContext
import com.atlassian.bitbucket.concurrent.BucketProcessor
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.user._

import scala.jdk.CollectionConverters._
import scala.concurrent.{ExecutionContext, Future}

class ImpersonificationService(authCtx: AuthenticationContext,
                                security: SecurityService,
                                userService: UserService,
                                executorService: ExecutorService)
  extends Logging {

  import Utils._

  /**
    * Runs the supplied operation as the currently logged-in user
    */
  object AsCurrentUser {

    /**
     * Grants the permission without changing identity, so op still runs as the current user.
     */
    def runWithPermission[T](permission: Permission, reason: String, op: () => T): T = {
      security.withPermission(permission, reason).call(() => op())
    }

    /**
      * Given a pull-request author, executes the supplied operation either...
      * <ul>
      * <li>impersonating the 'prAuthor' with REPO_WRITE permission if the current user is a service user</li>
      * <li>or "as is" with the current user if it is a normal user</li>
      * </ul>
      */
    def runAsIsOrPrAuthor[T](prAuthor: ApplicationUser, op: () => T): T = {
      authCtx.getCurrentUser.getType match {
        // A service-user caller impersonates the pull-request author with REPO_WRITE, while a
        // normal user runs op unchanged, with no impersonation or added permission.
        case UserType.SERVICE => AsUser.runAsWithPermission(prAuthor, Permission.REPO_WRITE)(op)
        case UserType.NORMAL  => debug(s"running as ${authCtx.getCurrentUser.getName}"); op()
      }
    }
  }

  /**
    * Runs operations impersonating as service users
    *
    * @param userName the name of the service user
    */
  case class AsServiceUser(userName: String) extends Logging {

    override def ContextLogPrefix: String = s".$userName"

    def runAsWithPermission[T](permission: Permission,
                               reason: String = s"running as $userName",
                               op: () => T): T = {
      val user = AsServiceUser.getServiceUser(userName)
      security.impersonating(user, reason).withPermission(permission).call(() => op())
    }

    /**
      * Runs the supplied operation in a Future with the service user
      */
    def runAsync[T](op: () => T)(prId: Long): Future[T] = {
      // this is the "ExecutionContext" which decides of the Future is executed immediately etc
      implicit lazy val globalAsyncExecutionContext: ExecutionContext = ExecutionContext.fromExecutor(executorService)

      // The lookup runs on the calling thread, so a missing service user throws straight to the
      // caller instead of producing a failed Future.
      val su = AsServiceUser.getServiceUser(userName)
      // Impersonation is entered inside the Future body, so it wraps op on the executor thread
      // that actually runs it.
      Future {
        security.impersonating(su, s"running as $userName").withPermissions(
          EnumSet.of(Permission.REPO_WRITE, Permission.PROJECT_READ)
        ).call(() => {
          val previousThreadName = Thread.currentThread().getName
          // the thread name carries the pull-request id while the operation runs
          Thread.currentThread().setName(previousThreadName + "-PR-" + prId)
          try {
            op()
          } finally {
            // Restored in finally because executor threads are reused; without it, each later task
            // would inherit the old suffix and keep appending more.
            Thread.currentThread().setName(previousThreadName)
          }
        })
      }(globalAsyncExecutionContext) withFailureLogging(this, s"failed to run async")
    }
  }

  /**
    * Runs operations impersonating as normal bitbucket users.
    */
  object AsUser {

    def runAsWithPermission[T](user: ApplicationUser,
                                      permission: Permission,
                                      reason: String = "")
                                     (op: () => T): T = {
      // An empty reason falls back to "running as <user name>".
      security.impersonating(user, if (reason.nonEmpty) reason else s"running as ${user.getName}")
        .withPermission(permission).call(() => {
        debug(s"running as ${user.getName}")
        op()
      })
    }

    def runAs[T](user: ApplicationUser,
                        reason: String = "")
                       (op: () => T): T = {
      security.impersonating(user, if (reason.nonEmpty) reason else s"running as ${user.getName}").call(() => {
        debug(s"impersonating ${user.getName}")
        op()
      })
    }
  }

  object AsServiceUser {

    /**
      * Creates a new BucketProcessor impersonating the given service user which executes the supplied operation.
      *
      * @param label       a key to uniquely identify this processor
      * @param serviceUser bitbucket service user
      * @param op          the operation
      */
    def bucketProcessor[T <: java.io.Serializable] (label: String,
                                                    serviceUser: ApplicationUser)
                                                   (op: (Iterable[T], String) => Unit): Logging => BucketProcessor[T] =
      (log: Logging) =>
        // The logger is supplied later, so bucket errors are logged under the caller's own log
        // context.
        new BucketProcessor[T] {

          override def process(bucketId: String, tasks: java.util.List[T]): Unit = {
            security.impersonating(serviceUser, s"running as ${serviceUser.getName}").withPermissions(
              // nit: should this really get hardcoded permissions?
              EnumSet.of(Permission.REPO_WRITE, Permission.PROJECT_READ)).call(() => {
              try {
                op(tasks.asScala, bucketId)
              } catch {
                // Only Exception is caught, logged and swallowed, so process returns normally for
                // those; Errors still propagate.
                case e: Exception =>
                  log.error(s"Error while processing bucket [$label: $bucketId] with tasks ${tasks.asScala}", e)
              }
            })
          }
        }

    def getServiceUser(serviceUserName: String): ApplicationUser =
      // A null from getServiceUserByName becomes an IllegalStateException, so no caller ever
      // impersonates a null user.
      Option(userService.getServiceUserByName(serviceUserName)).getOrElse(
        throw new IllegalStateException(s"$serviceUserName service user should exist at this point")
      )
  }
}
