/*
 * Holds the set of platform users watching a pull request.
 */
package ch.callavan.bitbucket.common

case class PRWatchers(users: Set[PlatformUser])
