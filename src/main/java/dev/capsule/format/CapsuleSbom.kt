package dev.capsule.format

/**
 * CycloneDX 1.5 SBOM of a capsule whose payload is a Maven repository
 * (`group/path/artifact/version/artifact-version[-classifier].ext`): one component per module
 * version, with its PURL and the SHA-256 of its main file.
 */
object CapsuleSbom {

    data class Component(val group: String, val name: String, val version: String, val sha256: String) {
        val purl: String get() = purl(group, name, version)
    }

    private val CHECKSUMS = listOf(".md5", ".sha1", ".sha256", ".sha512")

    /**
     * A folder is a module version when it holds `artifact-version.*`. Its main file is the one with
     * no classifier that is neither a checksum nor the .pom or .module; else the .pom.
     */
    fun componentsOf(manifest: CapsuleManifest): List<Component> =
        manifest.entries.groupBy { it.path.substringBeforeLast('/', "") }.mapNotNull { (dir, entries) ->
            val parts = dir.split('/')
            if (parts.size < 3) return@mapNotNull null
            val version = parts[parts.size - 1]
            val artifact = parts[parts.size - 2]
            val prefix = "$artifact-$version."
            val files = entries.filter { e ->
                val name = e.path.substringAfterLast('/')
                name.startsWith(prefix) && CHECKSUMS.none { name.endsWith(it) }
            }
            val main = files.firstOrNull { it.path.substringAfterLast('.') !in setOf("pom", "module") }
                ?: files.firstOrNull { it.path.endsWith(".pom") }
                ?: return@mapNotNull null
            Component(parts.dropLast(2).joinToString("."), artifact, version, main.sha256)
        }

    /** The SBOM as JSON; the bundle itself, from the manifest's `group:artifact:version`, is metadata.component. */
    fun toCycloneDxJson(manifest: CapsuleManifest): String {
        val (group, name, version) = manifest.coordinate.split(':')
        val components = componentsOf(manifest).joinToString(",\n") {
            "    {${fields(it.group, it.name, it.version)}, " +
                "\"hashes\": [{\"alg\": \"SHA-256\", \"content\": ${quote(it.sha256)}}]}"
        }
        return """
            |{
            |  "bomFormat": "CycloneDX",
            |  "specVersion": "1.5",
            |  "version": 1,
            |  "metadata": {"component": {${fields(group, name, version)}}},
            |  "components": [
            |$components
            |  ]
            |}
            |
        """.trimMargin()
    }

    private fun purl(group: String, name: String, version: String) = "pkg:maven/$group/$name@$version"

    private fun fields(group: String, name: String, version: String) =
        "\"type\": \"library\", \"group\": ${quote(group)}, \"name\": ${quote(name)}, " +
            "\"version\": ${quote(version)}, \"purl\": ${quote(purl(group, name, version))}"

    private fun quote(s: String) = buildString {
        append('"')
        s.forEach { c ->
            when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
