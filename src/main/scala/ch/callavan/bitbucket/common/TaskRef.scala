/*
 * Pairs a Long id with its text as an immutable value.
 */
package ch.callavan.bitbucket.common

case class TaskRef(id: Long, text: String)
