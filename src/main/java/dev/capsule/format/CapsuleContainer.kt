package dev.capsule.format

/**
 * A parsed `.cap` container. The raw section bytes are kept so the signature can be verified over
 * exactly what was signed during packing; [CapsuleReader.verify] checks the detached signature against
 * a caller supplied public key (it does NOT extract or trust keys from the container itself). The
 * archive is DEFLATE-compressed, so readable access goes through [CapsuleReader.explode].
 *
 * Thread-safety: immutable after parse; safe to share.
 */
class CapsuleContainer internal constructor(
    val manifest: CapsuleManifest,
    internal val manifestBytes: ByteArray,
    internal val signature: ByteArray,
    internal val compressedPayload: ByteArray,
) {
    /** True when this capsule carries a detached signature. */
    val isSigned: Boolean
        get() = signature.isNotEmpty()
}
