/*
 * Defines a RescopeDiffFailure case that carries a free-text message; two instances are equal when
 * their messages match.
 */
package ch.callavan.bitbucket.dc

case class CodeOwnersFailure(msg: String) extends RescopeDiffFailure
