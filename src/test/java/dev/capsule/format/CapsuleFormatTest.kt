/*
 * Packs small staging trees with the real CapsuleWriter, reads them back with CapsuleReader and
 * checks the round trip, signatures, the reader's rejections of changed containers, unsafe entry
 * paths and the SBOM derived from the manifest. Each test builds its files under the JUnit temp
 * folder, so containers and destinations never collide between tests.
 */
package dev.capsule.format

import groovy.json.JsonSlurper
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.KeyPairGenerator

class CapsuleFormatTest {
    @TempDir
    lateinit var tmp: File

    /**
     * JUnit makes a new instance per test, so every test signs with its own fresh Ed25519 pair.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val reader = CapsuleReader()

    private fun tree(vararg files: Pair<String, String>): File {
        val dir = File(tmp, "staging")
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text) }
        return dir
    }

    /**
     * The signer is rebuilt from the key's PKCS#8 encoding, so privateKeyFromPkcs8 is exercised on
     * every signed pack.
     */
    private fun pack(dir: File, signed: Boolean = true) = File(tmp, "out/bundle.cap").also {
        val signer = if (signed) CapsuleSigning.privateKeyFromPkcs8(keys.private.encoded) else null
        CapsuleWriter(signer).pack(dir, it, "dev.example:bundle:1.0")
    }

    @Test
    fun `signed pack reads back, verifies and explodes byte for byte`() {
        // Covers a nested path, a 5000-byte file and an empty one; the expected manifest order
        // below is plain string order, since "a/x" sorts before "a/y" and both before "b.txt".
        val dir = tree("b.txt" to "bee", "a/x/deep.bin" to "x".repeat(5000), "a/y.txt" to "")
        val container = reader.read(pack(dir))

        assertEquals(listOf("a/x/deep.bin", "a/y.txt", "b.txt"), container.manifest.entries.map { it.path })
        assertEquals("dev.example:bundle:1.0", container.manifest.coordinate)
        assertTrue(container.isSigned)
        assertTrue(reader.verify(container, keys.public))
        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public
        assertFalse(reader.verify(container, other))
        // With a key that does not match, explode must throw rather than write anything.
        assertThrows<CapsuleException> { reader.explode(container, File(tmp, "bad"), other) }

        val dest = File(tmp, "dest")
        reader.explode(container, dest, keys.public)
        dir.walkTopDown().filter { it.isFile }.forEach {
            assertArrayEquals(it.readBytes(), File(dest, it.relativeTo(dir).path).readBytes())
        }
    }

    @Test
    fun `unsigned pack reads back unsigned and does not verify`() {
        val container = reader.read(pack(tree("a.txt" to "a"), signed = false))
        assertFalse(container.isSigned)
        assertFalse(reader.verify(container, keys.public))
    }

    @Test
    fun `reader rejects bad magic, other versions and changed payloads`() {
        val cap = pack(tree("a.txt" to "hello capsule"))
        val bytes = cap.readBytes()
        // Copies the good bytes, applies one change, then reads and explodes, so a failure in
        // either step counts; the thrown exception is returned for its message.
        fun readWith(change: (ByteArray) -> Unit) = assertThrows<CapsuleException> {
            reader.read(File(tmp, "changed.cap").apply { writeBytes(bytes.copyOf().also(change)) })
                .let { reader.explode(it, File(tmp, "changed")) }
        }

        assertTrue(readWith { it[0] = 'X'.code.toByte() }.message!!.startsWith("not a .cap file"))
        // The byte right after MAGIC is the version byte, so this turns version 1 into 2.
        assertEquals("unsupported capsule version 2", readWith { it[CapsuleFormat.MAGIC.size] = 2 }.message)
        // The last bytes of the raw DEFLATE stream hold the literal data: changing one changes the file.
        assertTrue(readWith { it[it.size - 3] = (it[it.size - 3] + 1).toByte() }.message!!.startsWith("checksum mismatch"))
    }

    @Test
    fun `explode refuses an entry that climbs out of the destination`() {
        val cap = File(tmp, "evil.cap")
        CapsuleWriter(null).pack(tree("evil" to "x"), cap, "dev.example:bundle:1.0")
        // The manifest is stored uncompressed, so its path text can be edited in place; ISO-8859-1
        // maps each byte to one char and back unchanged, and " ../e\n" has the same length as "
        // evil\n", so the section's length prefix stays valid. The pack is unsigned, so no
        // signature breaks.
        val text = cap.readBytes().toString(Charsets.ISO_8859_1).replace(" evil\n", " ../e\n")
        cap.writeBytes(text.toByteArray(Charsets.ISO_8859_1))

        val e = assertThrows<CapsuleException> { reader.explode(reader.read(cap), File(tmp, "dest")) }
        assertTrue(e.message!!.startsWith("unsafe path"))
        // The destination is tmp/dest, so "../e" would land at tmp/e.
        assertFalse(File(tmp, "e").exists())
    }

    @Test
    fun `sbom lists one component per module version with its main file's hash`() {
        // Expected: the sources jar lacks the "lib-a-1.0." prefix and the .sha1 is a checksum, so
        // lib-a's main file is the jar; bom has only a .pom and a .module, so the .pom is used;
        // maven-metadata.xml's folder yields no match and no component.
        val dir = tree(
            "dev/example/lib-a/1.0/lib-a-1.0.jar" to "jar",
            "dev/example/lib-a/1.0/lib-a-1.0.jar.sha1" to "sum",
            "dev/example/lib-a/1.0/lib-a-1.0-sources.jar" to "src",
            "dev/example/lib-a/1.0/lib-a-1.0.pom" to "pom a",
            "dev/example/lib-a/maven-metadata.xml" to "<metadata/>",
            "dev/example/bom/2.0/bom-2.0.pom" to "pom b",
            "dev/example/bom/2.0/bom-2.0.module" to "{}",
        )
        val manifest = reader.read(pack(dir)).manifest
        val sha = { text: String -> CapsuleIo.sha256Hex(text.toByteArray()) }

        // Components follow sorted path order, so bom comes before lib-a.
        val components = CapsuleSbom.componentsOf(manifest)
        assertEquals(
            listOf("pkg:maven/dev.example/bom@2.0" to sha("pom b"), "pkg:maven/dev.example/lib-a@1.0" to sha("jar")),
            components.map { it.purl to it.sha256 },
        )
        val json = JsonSlurper().parseText(CapsuleSbom.toCycloneDxJson(manifest)) as Map<*, *>
        assertEquals("1.5", json["specVersion"])
        assertEquals("pkg:maven/dev.example/bundle@1.0", ((json["metadata"] as Map<*, *>)["component"] as Map<*, *>)["purl"])
        val parsed = (json["components"] as List<*>).map { it as Map<*, *> }
        assertEquals(components.map { it.purl }, parsed.map { it["purl"] })
        // Index 1 is lib-a, whose hash must be the jar's, not the pom's.
        assertEquals(sha("jar"), ((parsed[1]["hashes"] as List<*>)[0] as Map<*, *>)["content"])
    }
}
