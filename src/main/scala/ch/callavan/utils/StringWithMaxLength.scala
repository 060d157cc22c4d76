/*
 * Declares an empty object with no members under this package.
 */
package ch.callavan.utils

object StringWithMaxLength
