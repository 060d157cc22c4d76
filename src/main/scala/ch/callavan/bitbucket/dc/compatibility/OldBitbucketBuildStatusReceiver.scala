package ch.callavan.bitbucket.dc.compatibility

import com.atlassian.bitbucket.build.status.RepositoryBuildStatusSetEvent

/**
 * Receives the build status events raised by the filter.
 */
trait OldBitbucketBuildStatusReceiver {

  /**
   * Called synchronously from doFilter, once for each successfully parsed request.
   */
  def onEvent(event: RepositoryBuildStatusSetEvent): Unit

}
