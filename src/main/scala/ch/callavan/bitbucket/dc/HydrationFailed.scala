/*
 * Declares a field-free RescopeDiffFailure case as a singleton, so every use refers to one shared
 * value.
 */
package ch.callavan.bitbucket.dc

case object HydrationFailed extends RescopeDiffFailure
