/*
 * Holds a commit id, key, URL and build state and exposes them through Bitbucket's
 * RepositoryBuildStatus interface. The filter builds one from a decoded request body, wraps it in
 * a RepositoryBuildStatusSetEvent and hands it to the receiver.
 */
package ch.callavan.bitbucket.dc.compatibility

import java.util.Date
import java.util.Optional

import com.atlassian.bitbucket.build.BuildState
import com.atlassian.bitbucket.build.status.BuildServer
import com.atlassian.bitbucket.build.status.BuildStatusLinks
import com.atlassian.bitbucket.build.status.RepositoryBuildStatus
import com.atlassian.bitbucket.build.status.TestResults
import com.atlassian.bitbucket.commit.Commit
import com.atlassian.bitbucket.commit.SimpleCommit
import com.atlassian.bitbucket.repository.Repository

/**
 * Only the overall build state and basic identification fields (commit, key, URL)
 * are exposed. The other fields are either left empty or left unimplemented ("???").
 */
class MinimalBuildEvent(
  commitId: String,
  key: String,
  url: String,
  state: BuildState
) extends RepositoryBuildStatus {

  /**
   * Build number, server and parent are returned empty because the decoder reads only key, url and
   * state from the body.
   */
  def getBuildNumber: Optional[String] = Optional.empty
  def getBuildServer: Optional[BuildServer] = Optional.empty
  /**
   * A fresh commit is built from the id alone on each call, so it carries no other commit data.
   */
  def getCommit: Optional[Commit] = Optional.of(new SimpleCommit.Builder(commitId).build())
  def getCommitId: String = commitId
  def getBuildStatusLinks: BuildStatusLinks = ???
  def getCreatedDate: Date = ???
  def getDescription: Optional[String] = ???
  def getDuration: Optional[java.lang.Long] = ???
  def getKey: String = key
  def getName: Optional[String] = ???
  def getParent: Optional[String] = Optional.empty
  def getRef: Optional[String] = ???
  def getRepository: Repository = ???
  def getState: BuildState = state
  def getTestResults: Optional[TestResults] = ???
  def getUpdatedDate: Date = ???
  def getUrl: String = url

}
