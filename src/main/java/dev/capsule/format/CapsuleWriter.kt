package dev.capsule.format

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.PrivateKey
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * Writes `.cap` containers, the mirror image of [CapsuleReader]. Signs with [signer] when given.
 */
class CapsuleWriter(private val signer: PrivateKey?) {

    /**
     * Packs every regular file under [stagingDir], sorted by relative path, into [out] and returns
     * the manifest. The output's parent folder is created.
     */
    fun pack(stagingDir: File, out: File, coordinate: String): CapsuleManifest {
        val payload = ByteArrayOutputStream()
        val entries = stagingDir.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(stagingDir).invariantSeparatorsPath to it }
            .sortedBy { it.first }
            .map { (path, file) ->
                val bytes = file.readBytes()
                val entry = CapsuleManifest.Entry(path, payload.size().toLong(), bytes.size.toLong(), CapsuleIo.sha256Hex(bytes))
                payload.write(bytes)
                entry
            }.toList()
        val manifest = CapsuleManifest(coordinate, entries)
        val manifestBytes = manifest.encode()
        val compressed = deflate(payload.toByteArray())
        val signature = signer?.let { CapsuleSigning.sign(it, signedSpan(manifestBytes, compressed)) } ?: ByteArray(0)

        out.parentFile?.mkdirs()
        DataOutputStream(out.outputStream().buffered()).use { output ->
            output.write(CapsuleFormat.MAGIC)
            output.writeByte(1)
            CapsuleIo.writeSection(output, manifestBytes)
            CapsuleIo.writeSection(output, signature)
            output.writeLong(compressed.size.toLong())
            output.write(compressed)
        }
        return manifest
    }

    private fun deflate(bytes: ByteArray): ByteArray {
        // nowrap = true writes raw DEFLATE data, as the reader's Inflater(true) expects.
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        val bos = ByteArrayOutputStream()
        DeflaterOutputStream(bos, deflater).use { it.write(bytes) }
        deflater.end()
        return bos.toByteArray()
    }

    companion object {
        /** The bytes a signature covers: both parts length-prefixed, so no byte can move between them. */
        fun signedSpan(manifestBytes: ByteArray, compressedPayload: ByteArray): ByteArray {
            val bos = ByteArrayOutputStream()
            DataOutputStream(bos).use {
                CapsuleIo.writeSection(it, manifestBytes)
                CapsuleIo.writeSection(it, compressedPayload)
            }
            return bos.toByteArray()
        }
    }
}
