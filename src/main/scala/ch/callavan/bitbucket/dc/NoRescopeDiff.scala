/*
 * Declares another field-free singleton RescopeDiffFailure case, which pattern matches recognise
 * by the object alone.
 */
package ch.callavan.bitbucket.dc

case object NoRescopeDiff extends RescopeDiffFailure
