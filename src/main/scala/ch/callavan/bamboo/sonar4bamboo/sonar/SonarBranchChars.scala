package ch.callavan.bamboo.sonar4bamboo.sonar

/**
  * Contains validations regarding branch names. Allowed characters are digits, letters, colon, hyphen,
  * underscore and full point.
  */
object SonarBranchChars {

  /**
   * The star also accepts an empty replacement.
   */
  def isLegalBranchNameReplacement(replacement: String): Boolean =
    replacement.matches("[0-9a-zA-Z:\\-_.]*")

  def escapeInvalidBranchCharacters(branchName: String, defaultReplacement: String = "_"): String =
    // Each disallowed character is replaced on its own: "feat/a b" becomes "feat_a_b".
    branchName.replaceAll("[^0-9a-zA-Z:\\-_.]", defaultReplacement)

}
