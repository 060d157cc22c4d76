/*
 * A failure used when git has no range-diff command.
 */
package ch.callavan.bitbucket.dc

case object GitVersionNotSupported extends RescopeDiffFailure
