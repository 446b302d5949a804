package dev.capsule.format

/**
 * Layout of a `.cap` container: [MAGIC], version byte 1, the manifest section, the signature
 * section (empty when unsigned), the compressed payload's length as a Long, the raw DEFLATE payload.
 */
object CapsuleFormat {
    /** The container's leading bytes. */
    val MAGIC: ByteArray = "CAP\u0000".toByteArray(Charsets.US_ASCII)
}
