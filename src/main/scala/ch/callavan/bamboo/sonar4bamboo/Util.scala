package ch.callavan.bamboo.sonar4bamboo

import java.io.File

import scala.annotation.tailrec
import scala.collection.immutable.HashMap
import scala.language.implicitConversions

/**
  * Useful functions
  */
object Util {

  /**
   * Removes the first occurrence of baseDir anywhere in the path, not only at the start, then
   * drops one leading "/", so "/work/src/A.scala" with baseDir "/work" gives "src/A.scala".
   */
  def stripBasedir(diffFilePath: String, baseDir: String) = {
    diffFilePath.indexOf(baseDir) match {
      case idxPosFound if idxPosFound < 0 => diffFilePath // Nothing to strip
      case idxPosFound =>
        import ch.callavan.bamboo.sonar4bamboo.Util.PrefixSuffixString._
        "/" -: new StringBuffer(diffFilePath).replace(idxPosFound, idxPosFound + baseDir.length, "").toString
    }
  }

  def toRelativePathInModule(current: File, startingPoint: File, workingDir: File): String = {
    @tailrec
    def loop(cur: File): String = {
      if (!cur.isDirectory) {
        // A file is never a module root, so the search starts from its parent directory.
        loop(cur.getParentFile)
      } else {
        // The nearest directory holding sonar-project.properties or pom.xml is the module root,
        // and the result is startingPoint relative to it.
        cur.listFiles.find(f => f.getName == "sonar-project.properties" || f.getName == "pom.xml") match {
          case Some(result) =>
            result.getParentFile.toURI.relativize(startingPoint.toURI).getPath
          // workingDir is checked only after its own marker files, so a pom.xml in workingDir
          // still counts as a module root.
          case None if cur == workingDir =>
            startingPoint.toPath.toString // reached working dir, stop now
          case _ =>
            loop(cur.getParentFile)
        }
      }
    }

    loop(current)
  }

  /**
    * Provides prefix/suffix removal on Strings
    *
    * E.g.
    *
    * "_" -: "_postfix" // Produces "postfix"
    *
    * and
    *
    * "prefix_postfix" - "_postfix" // Produces "prefix"
    *
    * @param str String
    */
  class PrefixSuffixString(str: String) {
    def -(suffix: String): String = if (str.endsWith(suffix)) str.substring(0, str.length - suffix.length) else str

    def -:(prefix: String): String = if (str.startsWith(prefix)) str.substring(prefix.length, str.length) else str
  }

  /**
    * Adds implicit conversion to PrefixSuffixString
    */
  object PrefixSuffixString {
    implicit def string2PrefixSuffixString(str: String): PrefixSuffixString = new PrefixSuffixString(str)
  }

  /**
    * Base64 encoding of byte arrays
    */
  object Base64 {

    private[this] val zero = Array(0, 0) map { x => x.toByte }

    /**
      * Hamburger helper for specifying which Base64 variant to make.
      *
      * @param encodeTable 64 chars in order of 6 bit index.
      */
    class B64Scheme(val encodeTable: IndexedSeq[Char]) {
      lazy val decodeTable = HashMap(encodeTable.zipWithIndex: _*) // O(1) lookup!
    }

    /**
      * Standard Base64 alphabet
      */
    lazy val base64 = new B64Scheme(
      (('A' to 'Z') ++ ('a' to 'z') ++ ('0' to '9')) ++ Seq('+', '/')
    )

    /**
      * Sometimes we want to avoid + and /.
      * Commonly used is the variant where - and _ are used instead of + and /
      */
    lazy val base64Url = new B64Scheme(
      base64.encodeTable.dropRight(2) ++ Seq('-', '_') // replace + and / with - and _
    )

    /**
      * Operations on byte arrays.
      *
      * @param b Bytes to encode
      */
    implicit class Encoder(b: Array[Byte]) {

      /**
       * Zero bytes needed to reach a multiple of 3, e.g. length 4 gives (3 - 1) % 3 = 2; the outer
       * % 3 turns length 3 into 0 rather than 3.
       */
      lazy val pad = (3 - b.length % 3) % 3

      /**
        * @return base64 encoding of byte array
        */
      def toBase64(implicit scheme: B64Scheme = base64) = {

        // 3 8bit -> 4 6bit
        def sixBits(x: Array[Byte]): Array[Int] = {
          // Byte is signed, so each value is masked before shifting to avoid sign-extended high
          // bits.
          val a = (x(0) & 0xFC) >> 2
          val b = ((x(0) & 0x03) << 4) | ((x(1) & 0xF0) >> 4)
          val c = ((x(1) & 0x0F) << 2) | ((x(2) & 0xC0) >> 6)
          val d = x(2) & 0x3F
          Array(a, b, c, d)
        }

        ((b ++ zero.take(pad)) // pad right up to mod3 bytes
          .grouped(3) // 24bits
          .flatMap(sixBits) // 4 Int(0-63)
          .map(scheme.encodeTable)
          .toArray // encode to base64 chars
          .dropRight(pad) // remove unwanted padding
          .mkString // to String
          ) + ("=" * pad) // add wanted padding
      }
    }
  }

}
