/*
 * Reports and toggles Git LFS per repository, and gives its storage path, by calling two beans
 * from the LFS bundle's application context through reflection. Each bean is looked up lazily, on
 * the first call that needs it.
 */
package ch.callavan.bitbucket.dc.repository

import java.nio.file.Path

import ch.callavan.atlassian.dc.reflection.Invoker.invoke
import ch.callavan.atlassian.dc.reflection.AtlassianServiceReflectionUtils._
import com.atlassian.bitbucket.repository.Repository

object LfsService {

  private val gitLfsBundleSymbolicName = "com.atlassian.bitbucket.server.bitbucket-git-lfs"

  // services loaded from bitbucket-git-lfs bundle

  private lazy val lfsService: AnyRef = applicationContextFromBundle(gitLfsBundleSymbolicName)
    .map(_.getBean("lfsService"))
    .getOrElse(throw new IllegalStateException(serviceNotExistingError("LFS Service")))

  /**
   * As with lfsService, if the lookup fails, whichever method first uses it throws
   * IllegalStateException. Because the val is lazy, the lookup is tried again on the next access.
   */
  private lazy val lfsFileSystemHelper: AnyRef = applicationContextFromBundle(gitLfsBundleSymbolicName)
    .map(_.getBean("lfsFileSystemHelper"))
    .getOrElse(throw new IllegalStateException(serviceNotExistingError("LFS File System Helper")))

  def isEnabled(): Boolean = lfsService.invoke[Boolean]("isEnabled")
  def isEnabled(repo: Repository): Boolean = lfsService.invoke[Boolean]("isEnabled", repo)
  def enable(repo: Repository): Unit = lfsService.invoke("enable", repo)
  def disable(repo: Repository): Unit = lfsService.invoke("disable", repo)

  def storePath(repo: Repository): Path = lfsFileSystemHelper.invoke[Path]("getHierarchyPath", repo)
}
