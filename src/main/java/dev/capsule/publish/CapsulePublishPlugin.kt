package dev.capsule.publish

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.Copy

/**
 * Convention plugin for the Capsule **producer**. Apply it in the root
 * `build.gradle.kts` (`plugins { id("dev.capsule.publish") }`); configure it
 * via the [CapsulePublishExtension].
 *
 * The flow it wires up:
 *
 *   `capsuleStage` → local staging `maven-repo` (driven by each subproject's
 *   `publishAllPublicationsToCapsuleStagingRepository`, **skipping**
 *   `excludeSubprojects`)
 *   → `capsulePack` → signed `.cap`
 *   → `capsuleSbom` → CycloneDX SBOM (per-module PURL + SHA-256)
 *   → `capsuleAssembleFallback` → your self-managed file tree
 *   → a `capsuleArchive` Maven publication
 *   → `publishCapsule` (lifecycle: stage + pack + sbom + fallback).
 */
public abstract class CapsulePublishPlugin : Plugin<Project> {

    override fun apply(root: Project) {
        val ext = root.extensions.create("capsulePublish", CapsulePublishExtension::class.java)
        // The local staging Maven repository: every module's artifact lands here
        // under its real GAV, so capsulePack/capsuleSbom are pure offline/local.
        val stagingDir = root.layout.buildDirectory.dir("capsule/staging")

        // Stage every module into the local staging repo, automatically —
        //    each subproject with `maven-publish` gets a `capsuleStaging`
        //    repository, and `capsuleStage` depends on its
        //    `publishAllPublicationsToCapsuleStagingRepository` task.
        //    Modules in `excludeSubprojects` are left out of the bundle.
        val stage = root.tasks.register("capsuleStage") {
            group = GROUP
            description = "Publish every module into the local Capsule staging repository."
        }
        root.subprojects {
            plugins.withId("maven-publish") {
                extensions.configure(PublishingExtension::class.java) {
                    repositories {
                        maven {
                            name = "capsuleStaging"
                            // The URL stays a provider, so the staging directory is resolved only
                            // when the repository is used, and it follows any later build
                            // directory change.
                            setUrl(stagingDir.map { it.asFile.toURI() })
                        }
                    }
                }
                afterEvaluate {
                    // The exclusion set holds project paths such as ":app", and an unset property
                    // counts as empty. Reading it in afterEvaluate picks up values set by the time
                    // this subproject has been evaluated.
                    if (path in ext.excludeSubprojects.getOrElse(emptySet())) return@afterEvaluate
                    stage.configure { dependsOn(tasks.named("publishAllPublicationsToCapsuleStagingRepository")) }
                }
            }
        }

        // Resolve the distribution name as a lazy Provider (the artifact name
        // baked into the .cap and SBOM filenames). Reused by the pack and SBOM
        // tasks below.
        // This is the artifact part of the "group:artifact" coordinate, so "dev.example:bundle"
        // gives "bundle". A value with no ':' is used whole.
        val distName = ext.archive.map { it.substringAfter(':') }

        // Pack staging → signed .cap, with a type-safe output derived from the
        //    same archive coordinate (so the file + GAV can't drift apart).
        val pack = root.tasks.register("capsulePack", CapsulePackTask::class.java) {
            group = GROUP
            description = "Pack the staging repository into one signed .cap."
            dependsOn(stage)
            this.stagingDir.set(stagingDir)
            signingKey.set(ext.signingKeyFile)
            archiveCoordinate.set(ext.archive.map { "$it:${root.version}" })
            outputCap.set(
                distName.flatMap {
                    // With version 1.2.0 this resolves to capsule/dist/bundle-1.2.0.cap under the
                    // build directory.
                    root.layout.buildDirectory.file("capsule/dist/$it-${root.version}.cap")
                },
            )
        }

        // CycloneDX SBOM of the bundle (per-module PURL + SHA-256 inventory).
        val sbom = root.tasks.register("capsuleSbom", CapsuleSbomTask::class.java) {
            group = GROUP
            description = "Generate a CycloneDX SBOM of the .cap (per-module PURL + SHA-256 inventory)."
            // Wiring the pack output provider makes this task depend on capsulePack without an
            // explicit dependsOn.
            capFile.set(pack.flatMap { it.outputCap })
            outputSbom.set(
                distName.flatMap {
                    root.layout.buildDirectory.file("capsule/dist/$it-${root.version}-cyclonedx.json")
                },
            )
        }

        // Assemble the self-managed file tree — the **full staging tree**
        //    copied into `fallbackDir`. Gated on `fallbackDir` being configured;
        //    when it is unset the destination falls back to a placeholder build
        //    directory and the task is skipped.
        val assembleFallback = root.tasks.register("capsuleAssembleFallback", Copy::class.java) {
            group = GROUP
            description = "Copy the full staging tree into fallbackDir (recommended: the GitHub-hosted repo)."
            dependsOn(stage)
            // Skip materialisation entirely unless fallbackDir is configured.
            onlyIf { ext.fallbackDir.isPresent }
            from(stagingDir)
            // Copy requires a destination even when onlyIf skips the task. This build-directory
            // path is never written to while fallbackDir is unset.
            into(ext.fallbackDir.orElse(root.layout.buildDirectory.dir("capsule/_fallback-unset")))
        }

        // One entry point created by the plugin, no aggregation task the
        //    consumer has to declare.
        root.tasks.register("publishCapsule") {
            group = GROUP
            description = "Pack the .cap + SBOM and assemble the fallback (then run publishAndReleaseToMavenCentral)."
            dependsOn(pack, sbom, assembleFallback)
        }

        // Embed distribution into the standard Maven publish flow: a
        //    capsuleArchive publication carrying the .cap (extension `cap`)
        //    and SBOM (classifier `cyclonedx`, extension `json`). Its artifacts
        //    come from the pack/SBOM task outputs, so publishing runs those
        //    tasks. The publication is created once the archive coordinate is
        //    known, after the root project is evaluated.
        root.plugins.withId("maven-publish") {
            root.afterEvaluate {
                // Without an archive coordinate, no capsuleArchive publication is created at all.
                val coord = ext.archive.orNull ?: return@afterEvaluate
                // The coordinate needs at least one ':'. A value without one throws here, and
                // anything after the second part is ignored.
                val (g, a) = coord.split(":")
                // Reading the version after evaluation uses a version assigned in the build
                // script, the same one baked into the file names.
                val v = root.version.toString()
                extensions.configure(PublishingExtension::class.java) {
                    publications.create("capsuleArchive", MavenPublication::class.java) {
                        groupId = g
                        artifactId = a
                        version = v
                        // Passing task output providers makes publishing this publication build
                        // the .cap and SBOM first.
                        artifact(pack.flatMap { it.outputCap }) { extension = "cap" }
                        artifact(sbom.flatMap { it.outputSbom }) {
                            classifier = "cyclonedx"
                            extension = "json"
                        }
                    }
                }
            }
        }
    }

    private companion object {
        const val GROUP: String = "capsule"
    }
}
