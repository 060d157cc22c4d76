/*
 * Defines the shared telemetry property keys and the hash used for identifiers.
 */
package ch.callavan.telemetry

import scala.util.hashing.MurmurHash3

val projectIdentifier    = "projectIdentifier"
val repoIdentifier       = "repoIdentifier"
val prIdentifier         = "prIdentifier"

/**
 * The 32-bit hash prints without leading zeros, so lengths vary; negative hashes print as eight
 * digits, e.g. -1 gives ffffffff.
 */
def obfuscate(value: String): String = MurmurHash3.stringHash(value).toHexString
