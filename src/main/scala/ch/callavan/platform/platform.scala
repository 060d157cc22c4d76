/*
 * Limits target names to two string literals, which platform must match.
 */
package ch.callavan.platform

type Platform = "jvm" | "js"
