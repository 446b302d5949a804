/*
 * Packs the staging directory into a capsule at outputCap under archiveCoordinate. An optional
 * signing key file is parsed as a PKCS#8 private key and handed to CapsuleWriter, whose returned
 * manifest feeds the log line.
 */
package dev.capsule.publish

import dev.capsule.format.CapsuleSigning
import dev.capsule.format.CapsuleWriter
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Packs the staged artifact tree into a `.cap` capsule, signing it when a signing key is configured.
 */
abstract class CapsulePackTask : DefaultTask() {

    /**
     * RELATIVE sensitivity tracks files by their path inside this directory, so relocating the
     * whole tree does not force a repack.
     */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val stagingDir: DirectoryProperty

    /**
     * NONE sensitivity means only the key file's contents count toward up-to-date checks, not its
     * location.
     */
    @get:InputFile
    @get:Optional
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val signingKey: RegularFileProperty

    @get:Input
    abstract val archiveCoordinate: Property<String>

    @get:OutputFile
    abstract val outputCap: RegularFileProperty

    @TaskAction
    fun pack() {
        // With no key file configured the signer is null and the capsule is written unsigned.
        val signer = signingKey.orNull?.asFile?.let { CapsuleSigning.privateKeyFromPkcs8(it.readBytes()) }
        val out = outputCap.get().asFile
        val manifest = CapsuleWriter(signer).pack(stagingDir.get().asFile, out, archiveCoordinate.get())
        // out.length() is read after pack returns, so it reports the finished file's size.
        logger.lifecycle(
            "Capsule: packed ${manifest.entries.size} files -> ${out.name} " +
                "(${out.length()} bytes" + (if (signer != null) ", signed" else "") + ")",
        )
    }
}
