/*
 * Works out which files a diff touches and which files changed when a pull request is rescoped,
 * tagging each path as added, deleted, modified or moved. Full diffs come from CompareService's
 * streamed changes and are cached by their pair of commit shas. A rescope first compares git
 * patch-ids of the previous and current diff and stops with an empty result when they match. When
 * they differ, the merge bases decide the method: a plain diff between the two source tips, or git
 * range-diff plus git show for the commits it reports. Git failures come back as
 * RescopeDiffFailure values in a Left.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.atlassian.cache.Cache
import ch.callavan.atlassian.dc.AppKeyProvider
import ch.callavan.bitbucket.dc.DCPRGitRefs.refs
import ch.callavan.git.*
import ch.callavan.telemetry.*
import ch.callavan.telemetry.events.sendCacheEvent
import com.atlassian.bitbucket.compare.{CompareRequest, CompareService}
import com.atlassian.bitbucket.content.*
import com.atlassian.bitbucket.io.{LineInputHandler, LineReader, LineReaderOutputHandler}
import com.atlassian.bitbucket.permission.Permission
import com.atlassian.bitbucket.pull.PullRequest
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scm.git.command.*
import com.atlassian.bitbucket.scm.{CommandFailedException, CommandOutputHandler, CommonAncestorCommandParameters}
import com.atlassian.cache.CacheFactory

import java.nio.charset.StandardCharsets.UTF_8
import scala.collection.immutable.HashSet
import scala.concurrent.duration.DurationInt
import scala.util.Either
import scala.util.control.NonFatal

class ChangedFilesCollector(
    compareService: CompareService,
    impersonification: ImpersonificationService,
    builderFactory: GitCommandBuilderFactory,
    commandFactory: GitCommandFactory,
    cacheFactory: CacheFactory,
    appKeyProvider: AppKeyProvider,
    telemetryContext: TelemetryContext
) extends Logging:

  /**
   * Makes the constructor's telemetry context the implicit TelemetryContext for calls in this
   * class that need one.
   */
  given TelemetryContext = telemetryContext

  /**
   * Holds only the two shas, so the same sha pair reached through different repositories shares
   * one cache entry.
   */
  case class DiffKey(fromRefSha: String, toRefSha: String)
  /**
   * Includes both repository ids because the patch-id commands run in the target repository, with
   * the source repository as alternates.
   */
  case class PatchIdsKey(fromRefSha: String, toRefSha: String, fromRepoId: Int, toRepoId: Int)

  /**
   * On a miss, findChangeFilesForce fills the entry, and later lookups for the same sha pair reuse
   * it.
   */
  private val cachedChangedFiles: Cache[CommitRefs[Repository], DiffKey, ChangesInDiff] =
    new Cache[CommitRefs[Repository], DiffKey, ChangesInDiff](
      d => DiffKey(d.from.sha, d.to.sha),
      findChangeFilesForce,
      true,
      2.minutes,
      10000,
      cacheFactory,
      s"${appKeyProvider.appKey}:changed-files-collector",
      telemetryHook = sendCacheEvent
    )

  /**
   * Passes `_.isRight` to the cache as an extra predicate on each computed result.
   */
  private val cachedPatchIds
      : Cache[CommitRefs[Repository], PatchIdsKey, Either[RescopeDiffFailure, List[String]]] =
    new Cache[CommitRefs[Repository], PatchIdsKey, Either[RescopeDiffFailure, List[String]]](
      d => PatchIdsKey(d.from.sha, d.to.sha, d.from.repo.getId, d.to.repo.getId),
      calculatePatchIdsForce,
      true,
      1.hour,
      10000,
      cacheFactory,
      s"${appKeyProvider.appKey}:patch-ids",
      _.isRight,
      sendCacheEvent
    )

  def findFilesInDiffWithModificationInfo(pr: PullRequest): Set[FileDiffInfo] =
    findFilesInDiffWithModificationInfo(refs(pr))

  def findFilesInDiffWithModificationInfo(diff: CommitRefs[Repository]): Set[FileDiffInfo] =
    // Served from cachedChangedFiles, so repeated calls for the same shas do not stream the
    // comparison again.
    cachedChangedFiles.get(diff).affectedFilesInfo

  def findChangesInDiff(pr: PullRequest): ChangesInDiff = findChangesInDiff(refs(pr))

  def findChangesInDiff(diff: CommitRefs[Repository]): ChangesInDiff = cachedChangedFiles.get(diff)

  /**
   * Streams every change from the comparison and converts each one into FileDiffInfo entries.
   */
  private def findChangeFilesForce(diff: CommitRefs[Repository]): ChangesInDiff =
    time(s"Locate changed files in diff: $diff"):
      val compareRequest = new CompareRequest.Builder()
        .fromRef(diff.from.id, diff.from.repo)
        .toRef(diff.to.id, diff.to.repo)
        .build()
      // A set drops duplicates; a single move adds two entries, one for each path.
      var changedFiles   = HashSet.empty[FileDiffInfo]
      impersonification.AsCurrentUser.runWithPermission(
        Permission.REPO_READ,
        "We might read a PR with source reference from a private repo (e.g. forked repo)"
      ) {
        // The callback returns true after every change so that streaming continues to the end.
        compareService.streamChanges(
          compareRequest,
          new AbstractChangeCallback:
            override def onChange(change: Change): Boolean =
              changeToFileDiffInfo(change).foreach(f => changedFiles += f)
              true
        )
      }
      ChangesInDiff(changedFiles)

  /**
   * Example: a force push that only rebases the same patches onto a newer target gives equal
   * patch-id lists, so the result is Right with an empty set.
   */
  def findChangedFilesInRescopeDiff(
      currentDiff: CommitRefs[Repository],
      previousDiff: CommitRefs[Repository]
  ): Either[RescopeDiffFailure, ChangesInDiff] =
    impersonification.AsCurrentUser.runWithPermission(
      Permission.REPO_READ,
      "We might read a PR with source reference from a private repo (e.g. forked repo)"
    ) {
      // only look for changed files when the patch ids of the two diffs differ
      isUpdatedFromPatchId(previousDiff, currentDiff).flatMap:
        case true  => changedFilesInRescope(currentDiff, previousDiff)
        case false => Right(ChangesInDiff(Set.empty))
    }

  /**
   * The for-comprehension stops at the first Left, so a missing ancestor on either diff is
   * returned unchanged.
   */
  private def changedFilesInRescope(
      currentDiff: CommitRefs[Repository],
      previousDiff: CommitRefs[Repository]
  ): Either[RescopeDiffFailure, ChangesInDiff] =
    for
      previousAncestor <- getCommonAncestor(previousDiff)
      currentAncestor  <- getCommonAncestor(currentDiff)

      // Binding with `_ =` lets the debug call run inside the for-comprehension.
      _ = debug(s"[files-in-rescope] ancestors -> previous: $previousAncestor, current: $currentAncestor")

      // With the same merge base, diffing the two source tips gives exactly what changed.
      // Different bases need range-diff so that changes from the target branch are not reported.
      changedFiles <-
        if previousAncestor == currentAncestor then findChangedFilesUsingGitDiff(currentDiff, previousDiff)
        else
          findChangedFilesUsingRangeDiff(currentDiff, previousDiff, currentAncestor, previousAncestor)
    yield changedFiles

  /**
   * Builds refs from the current source tip to the previous source tip and reuses the cached
   * full-diff path, so this case never fails.
   */
  private def findChangedFilesUsingGitDiff(
      current: CommitRefs[Repository],
      previous: CommitRefs[Repository]
  ): Either[RescopeDiffFailure, ChangesInDiff] =
    debug(s"[files-in-rescope] same ancestor: using git diff between ${current.from.id} and ${previous.from.id}")
    Right(
      findChangesInDiff(
        new CommitRefs[Repository]:
          override def from: CommitSha = current.from
          override def to: CommitSha   = previous.from
      )
    )

  /**
   * Unions the paths from commits that range-diff saw as added or removed with the paths it
   * reports as modified. A range that range-diff sees as unchanged yields an empty set.
   */
  private def findChangedFilesUsingRangeDiff(
      current: CommitRefs[Repository],
      previous: CommitRefs[Repository],
      currentAncestor: String,
      previousAncestor: String
  ): Either[RescopeDiffFailure, ChangesInDiff] =
    debug(s"[files-in-rescope] different ancestors: try git range-diff between ${current.from.id} and ${previous.from.id}")
    parseRangeDiff(current, previous, currentAncestor, previousAncestor) match
      case Right(parseResult) =>
        if !parseResult.rangeUpdated then Right(ChangesInDiff.empty)
        else
          val pathsInAddedAndRemoved =
            if parseResult.commitsWithChanges.nonEmpty then
              getChangedFilesInAddedOrRemovedCommits(current.from.repo, parseResult.commitsWithChanges)
            else Right(Set.empty[FileDiffInfo])

          // Example: show yields {a.scala Added} and modifiedPaths is {b.scala Modified}, so the
          // result is both files.
          pathsInAddedAndRemoved.map(_ ++ parseResult.modifiedPaths).map(ChangesInDiff(_))
      // Rewraps the failure because the Right type changes from RangeDiffParseResult to
      // ChangesInDiff.
      case Left(other) => Left(other)

  /**
   * The lists are compared element by element in order, so the same ids in a different order count
   * as an update.
   */
  private def isUpdatedFromPatchId(
      previous: CommitRefs[Repository],
      current: CommitRefs[Repository]
  ): Either[RescopeDiffFailure, Boolean] =
    for
      oldPatchIds <- calculatePatchIds(previous)
      newPatchIds <- calculatePatchIds(current)
    yield
      debug(s"Old patch ID(s): $oldPatchIds; new patch ID(s): $newPatchIds")
      oldPatchIds != newPatchIds

  private[dc] def calculatePatchIds(diff: CommitRefs[Repository]): Either[RescopeDiffFailure, List[String]] =
    cachedPatchIds.get(diff)

  /**
   * Runs `git diff to...from`, which covers changes on the source side since the merge base. Its
   * output is piped into `git patch-id --stable`, and PatchIdOutputHandler parses the ids. The
   * --binary and --full-index flags make binary changes part of the patch text. Any non-fatal
   * error becomes GitError.
   */
  private def calculatePatchIdsForce(
      diff: CommitRefs[Repository]
  ): Either[RescopeDiffFailure, List[String]] =
    type GitPatchIds = List[String]

    val diffBuilder = builderFactory
      .builder(diff.to.repo)
      .command("diff")
      .argument("--binary")
      .argument("--full-index")
      .argument(s"${diff.to.id}...${diff.from.id}")
      .argument("--")
      .alternates(diff.from.repo)

    try
      // The patch-id command runs inside the diff's processReader and reads the diff output as its
      // standard input, so both commands run together.
      val patchIds: GitPatchIds = diffBuilder
        .build(new LineReaderOutputHandler(UTF_8) with CommandOutputHandler[GitPatchIds]:
          private var result: GitPatchIds = _
          override def processReader(lineReader: LineReader): Unit =
            val inputHandler = new LineInputHandler(lineReader)

            result = builderFactory
              .builder(diff.to.repo)
              .alternates(diff.from.repo)
              .command("patch-id")
              .argument("--stable")
              .inputHandler(inputHandler)
              .build(new PatchIdOutputHandler)
              .call()

          def getOutput: GitPatchIds = result
        )
        .call()

      Right(patchIds)
    catch
      case NonFatal(e) =>
        warn("Failed to calculate patch-ids", e)
        Left(GitError(e.getMessage))

  /**
   * Compares previousAncestor..previousTip with currentAncestor..currentTip, run in the current
   * source repository.
   */
  private def parseRangeDiff(
      currentDiff: CommitRefs[Repository],
      previousDiff: CommitRefs[Repository],
      currentAncestor: String,
      previousAncestor: String
  ): Either[RescopeDiffFailure, RangeDiffParseResult] =
    try
      val result = builderFactory
        .builder(currentDiff.from.repo)
        .command("range-diff")
        // suppress colors in output
        .argument("--no-color")
        .argument(s"$previousAncestor..${previousDiff.from.id}")
        .argument(s"$currentAncestor..${currentDiff.from.id}")
        .build(new RangeDiffOutputHandler)
        .call()

      debug(s"RangeDiffResult: $result")
      Right(result)
    catch
      // This case must come before the NonFatal case, which would otherwise match a missing
      // range-diff command first.
      case err: CommandFailedException if err.getMessage.contains("is not a git command") =>
        warn("Git range-diff not available, use Git >= 2.23", err)
        Left(GitVersionNotSupported)
      case NonFatal(err)                                                                  =>
        warn("Git range-diff failed:", err)
        Left(GitError(err.getMessage))

  /**
   * Lists the files of all given commits with one git show call, with renames detected. Blank
   * separator lines are skipped, and the same file in several commits collapses in the set.
   */
  private[dc] def getChangedFilesInAddedOrRemovedCommits(
      fromRepo: Repository,
      commits: Seq[String]
  ): Either[RescopeDiffFailure, Set[FileDiffInfo]] =
    try
      debug(s"[auto-unapprove] generating git show for commits: $commits")
      val showCommand = builderFactory
        .builder(fromRepo)
        .command("show")
        .argument("--pretty=format:") // hide commit info because we only want filenames
        .argument("--name-status")    // show filenames only, including modification type info
        .argument("-M")               // detect renames

      // Each commit id is passed as its own argument to git show.
      commits.foreach(showCommand.argument)

      val result = showCommand
        .build(new LineReaderOutputHandler(UTF_8) with CommandOutputHandler[Set[FileDiffInfo]]:
          val result = IndexedSeq.newBuilder[FileDiffInfo]

          override def processReader(reader: LineReader): Unit =
            var line = reader.readLine()
            while line != null do
              if line.nonEmpty then
                result ++= GitCommandResultParser.parseNameStatusOutputLine(line)
              line = reader.readLine()

          override def getOutput: Set[FileDiffInfo] = result.result().toSet
        )
        .call()

      Right(result)
    catch
      case NonFatal(err) =>
        warn("Git show failed:", err)
        Left(GitError(err.getMessage))

  /**
   * Looks up the merge base of the diff's to and from commits in the source repository, with the
   * target repository as secondary. A null result becomes NoCommonAncestor.
   */
  private[dc] def getCommonAncestor(diffSpec: CommitRefs[Repository]): Either[RescopeDiffFailure, String] =
    val ancestorCommandParameters = new CommonAncestorCommandParameters.Builder()
      .commitId(diffSpec.to.id, diffSpec.from.id)
      .secondaryRepository(diffSpec.to.repo)
      .build()

    Option(
      commandFactory.commonAncestor(diffSpec.from.repo, ancestorCommandParameters).call()
    ).map(_.getId)
      .toRight(
        left = {
          // toRight takes its left value by name, so this debug line runs only when no ancestor
          // was found.
          debug(s"Could not find common ancestor between ${diffSpec.to.id} and ${diffSpec.from.id}")
          NoCommonAncestor
        }
      )

/**
 * Example: a move from a.txt to b.txt gives b.txt Moved(From(a.txt)) and a.txt Moved(To(b.txt)). A
 * copy gives only the destination, as Added.
 */
def changeToFileDiffInfo(change: Change): Set[FileDiffInfo] =
  import GitModificationType.*

  // The source path is absent for changes without one, so it is wrapped in an Option.
  val maybeFromPath: Option[FullNamePath] = Option(change.getSrcPath).map(_.toString).map(FullNamePath.apply)
  val fullNamePath: FullNamePath          = FullNamePath(change.getPath.toString)

  Set(
    Some(
      FileDiffInfo(
        fullNamePath,
        gitModificationTypeFromChangeType(change.getType, maybeFromPath.map(MovedInfo.From.apply))
      )
    ),
    // in case of a moved/renamed file we also create a FileDiffInfo instance for the old (=previous) path;
    // a copy leaves the old path unchanged
    maybeFromPath.filter(_ => change.getType == ChangeType.MOVE).map: spath =>
      FileDiffInfo(spath, Moved(MovedInfo.To(fullNamePath)))
  ).flatten

/**
 * MOVE requires maybeMovedInfo to be defined, because `.get` on None throws
 * NoSuchElementException.
 */
private[dc] def gitModificationTypeFromChangeType(
    changeType: ChangeType,
    maybeMovedInfo: Option[GitModificationType.MovedInfo]
): GitModificationType =
  import GitModificationType.*
  changeType match
    case ChangeType.ADD     => Added
    // COPY and UNKNOWN are both reported as Added.
    case ChangeType.COPY    => Added
    case ChangeType.DELETE  => Deleted
    case ChangeType.MODIFY  => Modified
    case ChangeType.MOVE    => Moved(maybeMovedInfo.get)
    case ChangeType.UNKNOWN => Added
