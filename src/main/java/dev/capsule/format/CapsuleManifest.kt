package dev.capsule.format

/**
 * What a capsule holds: the [coordinate] it was packed for and one [Entry] per file of the
 * uncompressed payload. Encoded as UTF-8 lines: the coordinate, then `sha256 offset size path`.
 */
data class CapsuleManifest(val coordinate: String, val entries: List<Entry>) {

    /** A file at [offset], [size] bytes long, in the payload; [path] is relative and '/'-separated. */
    data class Entry(val path: String, val offset: Long, val size: Long, val sha256: String)

    fun encode(): ByteArray = buildString {
        append(coordinate).append('\n')
        entries.forEach { append("${it.sha256} ${it.offset} ${it.size} ${it.path}\n") }
    }.toByteArray(Charsets.UTF_8)

    companion object {
        /** Parses [encode]'s output; throws IllegalArgumentException on malformed bytes. */
        fun decode(bytes: ByteArray): CapsuleManifest {
            val lines = bytes.toString(Charsets.UTF_8).removeSuffix("\n").split('\n')
            val entries = lines.drop(1).map { line ->
                val parts = line.split(' ', limit = 4)
                require(parts.size == 4) { "malformed manifest entry: $line" }
                Entry(parts[3], parts[1].toLong(), parts[2].toLong(), parts[0])
            }
            return CapsuleManifest(lines[0], entries)
        }
    }
}
