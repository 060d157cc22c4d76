package ch.callavan.utils.rest

import io.circe.{Codec, Decoder, Encoder}

/** Response that is either an error `E` or a successful value `A`.
  */
type APIResponse[E, A] = Either[E, A]
object APIResponse {

  /**
   * Typed with Nothing on the other side, so the result widens to any APIResponse.
   */
  def error[E](e: E): Either[E, Nothing] = Left(e)
  def success[A](a: A): Either[Nothing, A] = Right(a)
  def unit: Either[Nothing, Unit] = success(())

  def fromEither[E, A](either: Either[E, A]): Either[E, A] = either

  @inline given [E: Decoder: Encoder, A: Decoder: Encoder]: Codec[APIResponse[E, A]] =
    // Left is encoded under the key "error" and Right under "success".
    io.circe.Codec.codecForEither[E, A]("error", "success")

  /** Maps the error part of the APIResponse but only if in error state, otherwise it will be left untouched.
    */
  def mapError[E, A, F](response: APIResponse[E, A])(f: E => F): APIResponse[F, A] =
    response.left.map(f)

  def map[E, A, B](response: APIResponse[E, A])(f: A => B): APIResponse[E, B] =
    response.map(f)

  def toEither[E, A](response: APIResponse[E, A]): Either[E, A] = response

  def isSuccess[E, A](response: APIResponse[E, A]): Boolean = response.isRight
}
