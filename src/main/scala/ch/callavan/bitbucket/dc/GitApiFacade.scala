/*
 * Runs Bitbucket's git ls-tree and cat-file commands for a commit and turns their output into
 * paths or file text, with CachedGit layering caches over the listing and reading calls. The
 * companion object holds parsers for ls-tree and range-diff output, plus the command and key
 * classes the caches use. The uncached reads swallow failures and return empty results, while
 * listFilesAtCommit lets failures propagate.
 */
package ch.callavan.bitbucket.dc

import ch.callavan.atlassian.Logging
import ch.callavan.git.CommitSha
import ch.callavan.git.FileDiffInfo
import ch.callavan.git.FullNamePath
import ch.callavan.git.GitModificationType
import ch.callavan.git.GitModificationType.Added
import ch.callavan.git.GitModificationType.Deleted
import ch.callavan.git.GitModificationType.Modified
import ch.callavan.git.GitModificationType.MovedInfo
import ch.callavan.platform.App
import ch.callavan.telemetry.TelemetryContext
import com.atlassian.bitbucket.io.LineReader
import com.atlassian.bitbucket.repository.Repository
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory
import com.atlassian.cache.CacheFactory

import scala.collection.mutable
import scala.jdk.CollectionConverters.IterableHasAsJava
import scala.util.control.NonFatal

/** A facade targeting the Bitbucket Git API, with integrated [[Cache]]ing. */
class GitApiFacade(
                    gitCommand: GitCommandBuilderFactory,
                    cacheFactory: CacheFactory,
                    app: App,
                    telemetry: TelemetryContext,
) extends Logging with CachedGit(cacheFactory, app, telemetry) {

  /**
   * Lists the commit's tree without caching; it sets no paths or recursion flag, and any exception
   * from the command reaches the caller.
   */
  def listFilesAtCommit(commit: CommitSha[Repository]): Seq[FullNamePath] =
    gitCommand
      .builder(commit.repo)
      .lsTree()
      .tree(commit.id)
      .build(new LsTreeOutputHandler)
      .call()
      .map(FullNamePath(_))

  /** @return a sequence of files if found starting from the [[paths]], empty sequence otherwise.
    */
  private[dc] def listFilesUncached(commit: CommitSha[Repository], paths: Iterable[FullNamePath]): Seq[FullNamePath] =
    // Lists only the given folders, one level deep, and passes the paths without their leading
    // slash.
    try {
      gitCommand
        .builder(commit.repo)
        .lsTree()
        .recursive(false)
        .tree(commit.id)
        .paths(paths.map(_.valueWithoutLeadingSlash).asJava)
        .build(new LsTreeOutputHandler)
        .call()
        .map(FullNamePath(_))
    } catch {
      // Any Exception is logged as a warning and returned as an empty sequence, which looks the
      // same to callers as an empty folder.
      case e: Exception =>
        warn(s"Not able to list paths $paths in repo ${commit.repo.getName} of ${commit.id}", e)
        Seq.empty
    }

  /** @return the file contents if found at the [[path]], None otherwise.
    */
  private[dc] def readFileUncached(commit: CommitSha[Repository], path: FullNamePath): Option[String] =
    // cat-file -p prints the blob named by commit SHA and path, and OutputHandler collects it as
    // newline-joined lines.
    try {
      val result = gitCommand
        .builder(commit.repo)
        .catFile()
        .pretty()
        .`object`(commit.sha, path.valueWithoutLeadingSlash)
        .build(new OutputHandler())
        .call()

      Option(result)
    } catch {
      case NonFatal(e) =>
        debug(s"Not able to read $path in repo ${commit.repo.getName} of ${commit.id}", e)
        None
    }
}

private[dc] object GitApiFacade {

  /** Turns the output of `git ls-tree` into a [[Seq]] of paths.
    */
  def parseGitLsTree(reader: LineReader): IndexedSeq[String] = {
    // Each ls-tree line is "mode type object", a tab, then the path, and everything after the
    // first tab is kept. For example, "100644 blob <id>\tsrc/A.scala" yields "src/A.scala". A line
    // without a tab gives indexOf -1, so the whole line is kept.
    val pathStartChar                    = 9 // tab (\t)
    val result: mutable.Builder[String, IndexedSeq[String]] = IndexedSeq.newBuilder
    var line                             = reader.readLine()

    while (line != null) {
      val pathStart = line.indexOf(pathStartChar)
      val path      = line.substring(pathStart + 1)
      result += path

      line = reader.readLine()
    }

    result.result()
  }

  /**
   * Each line is classed by the first case it matches, so case order matters: the loose "@@ $path"
   * case would otherwise take "@@ a/B.scala: 2 +-" whole as its path. Each literal matches at its
   * first occurrence, so "1:  <old> = 1:  <new> Fix" yields <old> and <new>.
   */
  def parseGitRangeDiff(reader: LineReader): RangeDiffParseResult = {
    var line = reader.readLine()
    var equalCommits    = IndexedSeq.newBuilder[(String, String)]
    var removedCommits  = IndexedSeq.newBuilder[String]
    var addedCommits    = IndexedSeq.newBuilder[String]
    var modifiedCommits = IndexedSeq.newBuilder[String]
    var modifiedPaths   = IndexedSeq.newBuilder[FileDiffInfo]
    var lines           = IndexedSeq.newBuilder[String]

    while (line != null) {
      lines += line
      line match {
        case s"-:  ------- > ${_}:  $addedCommit ${_}" =>
          addedCommits += addedCommit
        case s"${_}:  $removedCommit < -:  ------- ${_}"   =>
          removedCommits += removedCommit
        case s"${_}:  $oldCommit = ${_}:  $newCommit ${_}" =>
          equalCommits.addOne((oldCommit, newCommit))
        case s"${_}:  ${_} ! ${_}:  $modifiedCommit ${_}" =>
          modifiedCommits += modifiedCommit
        // file diff (1st occurrence): @@ some/file/path.ext: 2 +-
        case s"${_}@@ $path: ${_}" =>
          modifiedPaths += FileDiffInfo(FullNamePath(path), Modified)
        // file diff (1st occurrence): @@ some/file/path.ext (.+)
        case s"${_}@@ $path (${_})" =>
          modifiedPaths += FileDiffInfo(FullNamePath(path), Modified)
        // file diff (>1st occurrence): @@ some/file/path.ext
        case s"${_}@@ $path" =>
          // skipped: "@@ Metadata" and paths ending in "@@"
          if (path != "Metadata" && !path.endsWith("@@")) {
            modifiedPaths += FileDiffInfo(FullNamePath(path), Modified)
          }
        // move
        case s"${_}## $from => $to ##" =>
          // A move is recorded twice, once per side, and each entry points at the other path.
          val fromPath = FullNamePath(from)
          val toPath   = FullNamePath(to)
          modifiedPaths.addAll(
            Seq(
              FileDiffInfo(fromPath, GitModificationType.Moved(MovedInfo.To(toPath))),
              FileDiffInfo(toPath, GitModificationType.Moved(MovedInfo.From(fromPath))),
            )
          )
        // added file
        case s"${_}+++ ${_}/$path" =>
          // The path is everything after the first slash, so "+++ b/src/A.scala" gives
          // "src/A.scala" with nested folders kept.
          modifiedPaths += FileDiffInfo(FullNamePath(path), Added)
        // deleted file
        case s"${_}--- ${_}/$path" =>
          modifiedPaths += FileDiffInfo(FullNamePath(path), Deleted)
        case _ =>
      }
      line = reader.readLine()
    }
    // toSet merges entries that are equal, such as one path named by several hunks, while lines
    // keeps every input line, matched or not.
    RangeDiffParseResult(
      equalCommits.result(),
      removedCommits.result(),
      addedCommits.result(),
      modifiedCommits.result(),
      modifiedPaths.result().toSet,
      lines.result().mkString("\n"),
    )
  }

  object Cache {

    case class Key(repoId: Int, sha: String, paths: Set[FullNamePath])

    case class ListFilesCommand(commit: CommitSha[Repository], paths: Iterable[FullNamePath]) {
      def key: Key = Key(commit.repo.getId, commit.sha, paths.toSet)
    }
    case class ReadFileCommand(commit: CommitSha[Repository], path: FullNamePath) {
      def key: Key = Key(commit.repo.getId, commit.sha, Set(path))
    }

  }
}
