/*
 * Writes a root build.gradle plus two subprojects into a temp folder, loads them with loadBuild
 * and runs the plugin's tasks through runTasks, then checks the files they leave. Each test calls
 * build, which rewrites the scripts so the capsulePublish block can vary; the default block sets
 * only fallbackDir.
 */
package dev.capsule.publish

import dev.capsule.format.CapsuleReader
import groovy.json.JsonSlurper
import org.gradle.api.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.KeyPairGenerator

/** Applies the plugin by id to builds made in a temp folder and runs its tasks as ExampleRunner does. */
class CapsulePublishPluginTest {
    @TempDir
    lateinit var dir: File

    /**
     * Staged modules sit under their Maven group path, dev/example.
     */
    private val staging get() = File(dir, "build/capsule/staging/dev/example")
    /**
     * The name comes from the archive's artifact and the root version 2.0.
     */
    private val cap get() = File(dir, "build/capsule/dist/bundle-2.0.cap")

    private fun build(capsule: String = "fallbackDir.set(file('fallback'))"): Project {
        File(dir, "build.gradle").writeText(
            """
            apply plugin: 'dev.capsule.publish'
            apply plugin: 'maven-publish'
            version = '2.0'
            publishing.repositories.maven { name = 'out'; url = file('repo') }
            capsulePublish { archive('dev.example:bundle'); exclude(':sample'); $capsule }
            """.trimIndent(),
        )
        // Each module's jar holds its own name as text, so staged copies can be matched by
        // content.
        for (name in listOf("lib-a", "sample")) {
            File(dir, "$name/$name.jar").apply { parentFile.mkdirs() }.writeText(name)
            File(dir, "$name/build.gradle").writeText(
                """
                apply plugin: 'maven-publish'
                group = 'dev.example'
                version = '1.0'
                publishing.publications.create('maven', MavenPublication) { artifact(file('$name.jar')) }
                """.trimIndent(),
            )
        }
        return loadBuild(dir)
    }

    @Test
    fun `capsuleStage publishes every module but the excluded ones`() {
        runTasks(build(), listOf(":capsuleStage"))
        assertEquals("lib-a", File(staging, "lib-a/1.0/lib-a-1.0.jar").readText())
        assertFalse(File(staging, "sample").exists())
    }

    @Test
    fun `capsulePack signs the capsule with the configured key`() {
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        File(dir, "key.pk8").writeBytes(keys.private.encoded)
        // The raw PKCS#8 DER encoding is what signingKeyFile is given here.
        runTasks(build("signingKeyFile.set(file('key.pk8'))"), listOf(":capsulePack"))

        val container = CapsuleReader().read(cap)
        assertTrue(container.isSigned)
        assertTrue(CapsuleReader().verify(container, keys.public))
        // The coordinate joins the archive's group:artifact with the root project's version.
        assertEquals("dev.example:bundle:2.0", container.manifest.coordinate)
        assertTrue(container.manifest.entries.any { it.path == "dev/example/lib-a/1.0/lib-a-1.0.jar" })
    }

    @Test
    fun `capsuleSbom lists the staged modules`() {
        runTasks(build(), listOf(":capsuleSbom"))
        val json = JsonSlurper().parse(File(dir, "build/capsule/dist/bundle-2.0-cyclonedx.json")) as Map<*, *>
        assertEquals(listOf("pkg:maven/dev.example/lib-a@1.0"), (json["components"] as List<*>).map { (it as Map<*, *>)["purl"] })
    }

    @Test
    fun `capsuleAssembleFallback copies the staging tree, and is skipped without fallbackDir`() {
        runTasks(build(), listOf(":capsuleAssembleFallback"))
        assertTrue(File(dir, "fallback/dev/example/lib-a/1.0/lib-a-1.0.jar").isFile)

        File(dir, "fallback").deleteRecursively()
        // An empty block leaves fallbackDir unset; the task is skipped, but runTasks still runs
        // its dependencies first.
        runTasks(build(capsule = ""), listOf(":capsuleAssembleFallback"))
        // Staging exists, which shows the dependencies ran even though the task itself was
        // skipped.
        assertTrue(File(staging, "lib-a").isDirectory)
        assertFalse(File(dir, "build/capsule/_fallback-unset").exists())
    }

    @Test
    fun `publishCapsule stages, packs unsigned, writes the sbom and the fallback`() {
        runTasks(build(), listOf(":publishCapsule"))
        // The default build sets no signingKeyFile, so the capsule comes out unsigned.
        assertFalse(CapsuleReader().read(cap).isSigned)
        assertTrue(File(dir, "build/capsule/dist/bundle-2.0-cyclonedx.json").isFile)
        assertTrue(File(dir, "fallback/dev/example/lib-a/1.0/lib-a-1.0.pom").isFile)
    }

    @Test
    fun `capsuleArchive publication delivers the cap and the sbom`() {
        // maven-publish names this task after the capsuleArchive publication and the repository
        // called out.
        runTasks(build(), listOf(":publishCapsuleArchivePublicationToOutRepository"))
        val published = File(dir, "repo/dev/example/bundle/2.0")
        // Byte arrays are compared as lists because assertEquals on arrays checks identity.
        assertEquals(cap.readBytes().toList(), File(published, "bundle-2.0.cap").readBytes().toList())
        assertTrue(File(published, "bundle-2.0-cyclonedx.json").isFile)
    }

    @Test
    fun `archive needs exactly one colon`() {
        val ext = build().extensions.getByType(CapsulePublishExtension::class.java)
        // One string has no colon and the other has two.
        for (bad in listOf("bundle", "dev:example:bundle")) {
            assertEquals("expected 'group:artifact', got '$bad'", assertThrows<IllegalArgumentException> { ext.archive(bad) }.message)
        }
        // The rejected calls leave the value set in build.gradle in place.
        assertEquals("dev.example:bundle", ext.archive.get())
    }
}
