package ch.callavan.bitbucket.common

import ch.callavan.git.FullNamePath

object DiffPaths {

  def changedDirectories(paths: Iterable[String]): Set[FullNamePath] = {
    val pathSections: Iterable[Seq[String]] =
      paths.map(p => FullNamePath.segments(p).dropRight(1))
    // inits yields every prefix, so all ancestors of each file's directory are included, not only
    // its direct parent.
    val pathToRoot = pathSections.flatMap(_.inits)
    val toPaths: Iterable[String] = pathToRoot.map(_.mkString("", "/", "/"))

    toPaths.toSet[String].map(FullNamePath.apply(_)) + FullNamePath.root
  }

  /** Groups paths to the closest root where root is defined as "a directory
    * containing all compared Pull Request's changes"
    * @param paths
    *   The changed path inside any of the roots
    * @return
    *   Map(root -> paths) where paths all start with root
    */
  def groupByRoots(
      roots: Set[FullNamePath],
      paths: Iterable[String]
  ): Map[FullNamePath, Seq[String]] = {

    // sort by deepness of folder structure, so first element will be the deepest path
    val mostSpecific =
      roots.toIndexedSeq.sortBy(FullNamePath.numberOfSegments)(Ordering[Int].reverse)
    var pathsLeft = paths.toIndexedSeq

    val result = Map.newBuilder[FullNamePath, Seq[String]]

    mostSpecific.foreach { root =>
      // Roots run deepest first and matched paths are removed, so each path lands only under its
      // deepest matching root.
      val (matching, left) = pathsLeft.partition(p => FullNamePath.startsWith(p, root))
      // Roots matching nothing still get an empty entry; paths matching no root are dropped.
      result += root -> matching
      pathsLeft = left
    }

    result.result()
  }

  def relativePaths(root: FullNamePath, paths: Seq[String]): Seq[String] = {
    require(
      paths.forall(p => FullNamePath.startsWith(p, root)),
      s"Expect that all paths are sub paths of root. (root=${root}, paths=${paths})"
    )

    paths.map { other =>
      FullNamePath.relativize(root, other)
    }
  }

}
