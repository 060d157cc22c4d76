/*
 * Wraps a single BuildState value as an immutable case class record.
 */
package ch.callavan.builds

final case class BuildInfo(state: BuildState)
