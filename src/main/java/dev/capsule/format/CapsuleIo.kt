package dev.capsule.format

import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/** Length-prefixed sections and checksums shared by [CapsuleReader] and [CapsuleWriter]. */
internal object CapsuleIo {

    /** Reads a section written by [writeSection]: an Int length, then that many bytes. */
    fun readSection(input: DataInputStream): ByteArray {
        val length = input.readInt()
        if (length < 0) throw CapsuleException("negative section length: $length")
        return ByteArray(length).also { input.readFully(it) }
    }

    fun writeSection(output: DataOutputStream, bytes: ByteArray) {
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    /** Lowercase hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
