package ch.callavan.git

/** Alias type for a full path name, separated with '/' */
type FullNamePath = String

/** Alias type for a relative file path, separated with '/' */
type RelativeFilePath = String

def removeLeadingSlash(path: String): String =
  // Removes every leading slash, so "//a/b" becomes "a/b".
  path.dropWhile(_ == '/')

def removeTrailingSlashInString(path: String): String =
  path.stripSuffix("/")

def concatPathStrings(left: String, right: String): String =
  // ensure there is no double '/' when joining both strings
  removeTrailingSlashInString(left) ++ "/" ++ removeLeadingSlash(right)

/**
 * Companion object for functions operating on FullNamePath which have "extension
 * methods" with the first parameter of type FullNamePath.
 */
object FullNamePath {

  given Ordering[FullNamePath] = Ordering.String

  /**
   * Decoding does not go through apply, so decoded paths keep any leading slash.
   */
  given io.circe.Codec[FullNamePath] =
    io.circe.Codec.from(
      io.circe.Decoder.decodeString,
      io.circe.Encoder.encodeString
    )

  /**
   * A FullNamePath is a String with a leading "/", separating name parts with "/".
   * This "/" is stripped to make sure it's handled uniformly.
   */
  def apply(str: String): FullNamePath =
    removeLeadingSlash(str)

  def apply(segments: Seq[String]): FullNamePath = apply(segments.mkString("/"))

  extension (path: FullNamePath) {

    /**
     * Adds the leading slash to this FullNamePath.
     */
    def valueWithLeadingSlash: String =
      "/" ++ path

    def valueWithoutLeadingSlash: String =
      path

    def asRelativePath: RelativeFilePath =
      RelativeFilePath(path)

    def endsWith(str: String): Boolean =
      path.endsWith(str)

    def startsWith(other: FullNamePath): Boolean =
      path.startsWith(other)

    def ===(that: FullNamePath): Boolean =
      path == that

    /** Returns the number of characters in the underlying string */
    def length: Int =
      path.length

    def isRoot: Boolean =
      path == FullNamePath.root

    def numberOfSegments: Int =
      path.segments.length

    def segments: List[String] =
      // The root is the empty string, which split would turn into List("") rather than Nil.
      if (path.isRoot) {
        Nil
      } else {
        removeTrailingSlashInString(path).split('/').toList
      }

    def parent: FullNamePath =
      // A single-segment path has the root as parent, and the root is its own parent.
      apply(path.segments.dropRight(1).mkString("/"))

    def relativize(other: FullNamePath): RelativeFilePath = {
      val relative =
        // This is a plain string prefix test. For path "a" and other "a/b", the remainder "/b"
        // loses its slash and becomes "b". Paths without the prefix are returned unchanged.
        if (other.startsWith(path))
          other.substring(path.length, other.length)
        else
          other
      RelativeFilePath(relative)
    }

    def resolve(relativeFilePath: RelativeFilePath): FullNamePath =
      // On the root, concatenation yields "/x", and apply strips it back to "x".
      FullNamePath(concatPathStrings(path, relativeFilePath))

  }

  def root: FullNamePath =
    FullNamePath("")

}

/**
 * A RelativeFilePath is a String with a leading "/", separating name parts with "/".
 * This "/" is stripped to make sure it's handled uniformly.
 */
object RelativeFilePath {

  def apply(str: String): RelativeFilePath =
    removeLeadingSlash(str)

  extension (path: RelativeFilePath) {
    def relativeValue: String =
      path

    def withoutTrailingSlash: FullNamePath =
      RelativeFilePath(removeTrailingSlashInString(path))

    def resolve(relativeFilePath: RelativeFilePath): RelativeFilePath =
      RelativeFilePath(concatPathStrings(path, relativeFilePath))
  }
}
