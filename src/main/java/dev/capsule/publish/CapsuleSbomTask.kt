/*
 * Reads the manifest out of a packed .cap and writes it as CycloneDX JSON to outputSbom, then logs
 * how many components it holds.
 */
package dev.capsule.publish

import dev.capsule.format.CapsuleReader
import dev.capsule.format.CapsuleSbom
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

/**
 * Generates the bundle's CycloneDX SBOM (per-module PURL + SHA-256 inventory)
 * from the produced `.cap`. Delegates to the format's [CapsuleSbom].
 */
public abstract class CapsuleSbomTask : DefaultTask() {
    /**
     * With PathSensitivity.NONE, only the .cap's content counts for up-to-date checks, so renaming
     * or moving it alone won't rerun the task.
     */
    @get:InputFile
    @get:PathSensitive(PathSensitivity.NONE)
    abstract val capFile: RegularFileProperty

    @get:OutputFile
    abstract val outputSbom: RegularFileProperty

    @TaskAction
    public fun generate() {
        val manifest = CapsuleReader().read(capFile.get().asFile).manifest
        val out = outputSbom.get().asFile
        // Creates the output directory before writing; the safe call skips this when the file has
        // no parent.
        out.parentFile?.mkdirs()
        out.writeText(CapsuleSbom.toCycloneDxJson(manifest))
        // Recomputes the component list from the manifest just to log its size.
        logger.lifecycle(
            "Capsule: CycloneDX SBOM (${CapsuleSbom.componentsOf(manifest).size} " +
                "components) -> ${out.name}",
        )
    }
}
