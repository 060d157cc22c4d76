package ch.callavan.utils

/**
 * A weighted Levenshtein implementation
 */
object Levenshtein {

  // maximum string length taken into account. strings are cut after this length.
  private val n = 100

  // weight = 1 / (exponent pow (index / 2))
  private val exponent = 2
  /**
   * Weights fall by the square root of 2 per index: 1, 0.707, 0.5, 0.354, so edits near the start
   * cost more; reverse moves this weight to the end.
   */
  private val weights = for (i <- 0 to n) yield 1 / math.pow(exponent, i * 0.5)

  def apply(str1: String, str2: String, reverse: Boolean = false): Double = {
    val string1 = if (reverse) str1.reverse else str1
    val string2 = if (reverse) str2.reverse else str2

    // Equal lengths take the minimum of both orders because the weighting makes the result depend
    // on argument order.
    if (str1.length > str2.length) levenshtein(string1, string2)
    else if (str1.length == str2.length) math.min(levenshtein(string1, string2), levenshtein(string2, string1))
    // swap parameters so that first string is always longest
    else levenshtein(string2, string1)
  }

  private def levenshtein(str1: String, str2: String): Double = {

    def min(nums: Double*): Double = nums.min

    // reduce computations to max. N
    val lenStr1 = math.min(str1.length, n)
    val lenStr2 = math.min(str2.length, n)

    val d = Array.ofDim[Double](lenStr1 + 1, lenStr2 + 1)

    for (i <- 1 to lenStr1) d(i)(0) = weights(i - 1) + d(i - 1)(0)
    for (j <- 1 to lenStr2) d(0)(j) = weights(j - 1) + d(0)(j - 1)

    for (i <- 1 to lenStr1; j <- 1 to lenStr2) {
      val weightDeletion = weights(j - 1)
      // Uses the next index's weight, so it is always lighter than weightDeletion at the same j.
      val weightInsertion = weights(j)
      val cost = if (str1(i - 1) == str2(j - 1)) 0 else weightDeletion
      d(i)(j) = min(
          d(i - 1)(j) + weightInsertion, // deletion
          d(i)(j - 1) + weightDeletion, // insertion
          d(i - 1)(j - 1) + cost // substitution
      )
    }

    d(lenStr1)(lenStr2)
  }

}
