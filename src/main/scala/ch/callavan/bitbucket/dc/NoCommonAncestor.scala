/*
 * A failure used when the two commits of a diff have no common ancestor.
 */
package ch.callavan.bitbucket.dc

case object NoCommonAncestor extends RescopeDiffFailure
