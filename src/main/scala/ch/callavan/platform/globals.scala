package ch.callavan.platform

// Target platform of this build.
val platform: Platform = "jvm"
