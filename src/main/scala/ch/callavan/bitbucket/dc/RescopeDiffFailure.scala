/*
 * The common type of every Left returned by the rescope diff computations.
 */
package ch.callavan.bitbucket.dc

trait RescopeDiffFailure
