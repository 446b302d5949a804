package dev.capsule.format

import java.io.IOException

/** Thrown for any malformed, tampered or unsafe `.cap` container. */
class CapsuleException(message: String, cause: Throwable? = null) : IOException(message, cause)
