/*
 * Reads, enables or disables diff transcoding per repository through a host service obtained by
 * reflection.
 */
package ch.callavan.bitbucket.dc.repository

import com.atlassian.bitbucket.repository.Repository
import ch.callavan.atlassian.dc.reflection.AtlassianServiceReflectionUtils._
import ch.callavan.atlassian.dc.reflection.Invoker

object TranscodeDiffService {

  def maybeTranscodeService: Option[Invoker[AnyRef]] = getTaggedBeanFromHostApplicationContext(
    "com.atlassian.stash.internal.scm.git.transcode.TranscodeService"
  )

  /**
   * Lazy, so the lookup runs on first use, and that use throws IllegalStateException if nothing is
   * found.
   */
  private lazy val transcodeService = maybeTranscodeService
    .getOrElse(
      throw new IllegalStateException(serviceNotExistingError("Transcode Diff Service"))
    )

  def isEnabled(repo: Repository): Boolean = transcodeService.invoke[Boolean]("isEnabled", repo)

  /**
   * Both toggles call setEnabled, differing only in the flag passed.
   */
  def enable(repo: Repository): Unit = transcodeService.invoke[Unit]("setEnabled", repo, true)
  def disable(repo: Repository): Unit = transcodeService.invoke[Unit]("setEnabled", repo, false)

}
