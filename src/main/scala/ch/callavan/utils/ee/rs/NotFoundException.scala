/*
 * Carries an optional context and a message, and turns them into a not-found response through an
 * implicitly supplied RestResponses.
 */
package ch.callavan.utils.ee.rs

import ch.callavan.utils.rest.RestErrors

case class NotFoundException(context: Option[String], message: String) {
  def getResponse(implicit restResponses: RestResponses) =
    restResponses.notFound(RestErrors(context, message).asRestEntity)
}
object NotFoundException {
  def apply(message: String): NotFoundException = NotFoundException(None, message)
}
