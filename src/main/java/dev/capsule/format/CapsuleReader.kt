package dev.capsule.format

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.security.PublicKey
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/**
 * Parses and verifies `.cap` containers.
 *
 * The archive is DEFLATE-compressed, so readable access is via [explode]: it decompresses the payload
 * and writes all entries out, verifying each entry's SHA-256 and path confinement along the way. A
 * compressed payload that does not fit in a single array is rejected at open time.
 *
 * Thread-safety: stateless; reuse freely across threads.
 */
class CapsuleReader {

    /** Parses a `.cap` file into a [CapsuleContainer] (header + manifest + signature + compressed payload). */
    fun read(file: File): CapsuleContainer {
        return file.inputStream().buffered().use { base ->
            val input = DataInputStream(base)

            val magic = ByteArray(CapsuleFormat.MAGIC.size)
            input.readFully(magic)
            if (!magic.contentEquals(CapsuleFormat.MAGIC)) {
                throw CapsuleException("not a .cap file: $file")
            }
            val version = input.readUnsignedByte()
            // Only container version 1 is understood; any other version byte is rejected before
            // the sections are read.
            if (version != 1) {
                throw CapsuleException("unsupported capsule version $version")
            }

            val manifestBytes = CapsuleIo.readSection(input)
            val signature = CapsuleIo.readSection(input)

            val payloadLen = input.readLong()
            // Negative lengths and lengths that cannot fit in one ByteArray are rejected before
            // anything is allocated.
            if (payloadLen !in 0..Int.MAX_VALUE) {
                throw CapsuleException("payload too large: $payloadLen")
            }
            val compressed = ByteArray(payloadLen.toInt())
            input.readFully(compressed)

            val manifest = try {
                CapsuleManifest.decode(manifestBytes)
            } catch (e: IllegalArgumentException) {
                throw CapsuleException("corrupt manifest", e)
            }
            CapsuleContainer(manifest, manifestBytes, signature, compressed)
        }
    }

    /** Verifies the detached signature. Caller supplies a trusted key. */
    fun verify(container: CapsuleContainer, publicKey: PublicKey): Boolean {
        // The signed bytes are rebuilt from the raw manifest bytes and compressed payload as read,
        // not re-encoded from the decoded manifest, so they match what was signed.
        val span = CapsuleWriter.signedSpan(container.manifestBytes, container.compressedPayload)
        return CapsuleSigning.verify(publicKey, span, container.signature)
    }

    /**
     * Decompresses and writes all entries of [container] under [destDir], verifying each entry's
     * SHA-256 and path confinement. The payload is inflated into memory first, up to the extent
     * covered by the manifest's entries. If [publicKey]
     * is supplied, the signature is verified first and a mismatch throws.
     */
    fun explode(container: CapsuleContainer, destDir: File, publicKey: PublicKey? = null) {
        if (publicKey != null && !verify(container, publicKey)) {
            throw CapsuleException("signature verification failed")
        }
        // Inflation stops at the furthest byte any entry reaches. Entries ending at 100 and 4100
        // give a limit of 4100. No entries gives 0 and an empty payload.
        val needed = container.manifest.entries
            .maxOfOrNull { it.offset + it.size }
            ?.coerceIn(0L, Int.MAX_VALUE.toLong()) ?: 0L
        val payload = inflate(container.compressedPayload, needed)
        val destRoot = destDir.canonicalFile
        destRoot.mkdirs()
        container.manifest.entries.forEach { e ->
            val end = e.offset + e.size
            // The inflated payload can be shorter than the limit if the stream ends early, so a
            // short payload is caught here as out of bounds.
            if (e.offset < 0 || end > payload.size) throw CapsuleException("entry out of bounds: ${e.path}")
            val slice = payload.copyOfRange(e.offset.toInt(), end.toInt())
            val actual = CapsuleIo.sha256Hex(slice)
            if (actual != e.sha256) {
                throw CapsuleException("checksum mismatch for ${e.path}: $actual != ${e.sha256}")
            }
            // Canonicalizing resolves `..` and symlinks before the prefix test. The added
            // separator stops a sibling such as `out2` from matching the root `out`.
            val target = File(destRoot, e.path).canonicalFile
            val insideDest = target == destRoot ||
                target.path.startsWith(destRoot.path + File.separator)
            if (!insideDest) throw CapsuleException("unsafe path escapes destination: ${e.path}")
            target.parentFile?.mkdirs()
            target.writeBytes(slice)
        }
    }

    /** Reads [file] and returns its manifest. */
    fun readManifest(file: File): CapsuleManifest = read(file).manifest

    private fun inflate(compressed: ByteArray, limit: Long): ByteArray {
        // nowrap = true expects raw DEFLATE data, with no zlib header or trailer.
        val inflater = Inflater(true)
        // The starting capacity is twice the compressed size plus 64, capped at the limit. For
        // 1000 compressed bytes and a limit of 500, this gives 500.
        val bos = ByteArrayOutputStream(minOf(compressed.size.toLong() * 2 + 64, limit).toInt())
        try {
            InflaterInputStream(ByteArrayInputStream(compressed), inflater, 65536)
                .use { input ->
                    val buf = ByteArray(65536)
                    var remaining = limit
                    // Each read asks for at most the remaining bytes, so the output never exceeds the
                    // limit even when the stream holds more.
                    while (remaining > 0) {
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                        if (n < 0) break
                        bos.write(buf, 0, n)
                        remaining -= n
                    }
                }
        } finally {
            // The inflater was supplied to the stream, so closing the stream does not end it.
            // Calling end() here frees its native memory, also when a read throws.
            inflater.end()
        }
        return bos.toByteArray()
    }
}
