/*
 * Per-repository settings: auto-merge support, whether it is enabled, and the allowed merge
 * strategies.
 */
package ch.callavan.bitbucket.dc

case class RepoConfig(
  autoMergeIsSupported: Boolean,
  autoMergeIsEnabled: Boolean,
  allowedMergeStrategies: Set[MergeStrategy]
)

object RepoConfig {

  /**
   * Default with auto-merge off and no strategies.
   */
  val empty =
    RepoConfig(
      autoMergeIsSupported = false,
      autoMergeIsEnabled = false,
      allowedMergeStrategies = Set.empty[MergeStrategy]
    )

}
