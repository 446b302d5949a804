package dev.capsule.publish

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.SetProperty

/**
 * Configuration for the Capsule publish plugin.
 *
 * ```kotlin
 * capsulePublish {
 *     archive("dev.capsule:capsule-library")
 *     signingKeyFile.set(rootProject.file("keys/capsule-signing-private.pk8"))
 *     exclude(":sample") // optionally exclude subprojects from the capsule
 * }
 * ```
 */
abstract class CapsulePublishExtension {
    /** The archive coordinate this module publishes to, e.g. `dev.capsule:capsule-library`. */
    abstract val archive: Property<String>

    /** Optional PKCS#8 private-key file used to sign the capsule. Unsigned if absent. */
    abstract val signingKeyFile: RegularFileProperty

    /** Fallback directory. */
    abstract val fallbackDir: DirectoryProperty

    /** Subprojects (e.g. `:sample`) to leave unpublished. */
    abstract val excludeSubprojects: SetProperty<String>

    /** Convenience for Groovy/Kotlin DSL: `archive("dev.capsule:capsule-library")`. */
    fun archive(coordinate: String) {
        // The coordinate must contain exactly one colon. `group:artifact` passes, while `group` or
        // `group:artifact:version` throws IllegalArgumentException and leaves the property
        // unchanged.
        require(coordinate.count { it == ':' } == 1) { "expected 'group:artifact', got '$coordinate'" }
        archive.set(coordinate)
    }

    /** Exclude subprojects from the capsule by their Gradle path. */
    fun exclude(vararg subprojectPaths: String) {
        // This adds to the set rather than replacing it, so repeated calls accumulate and
        // duplicate paths collapse.
        excludeSubprojects.addAll(subprojectPaths.toList())
    }
}
