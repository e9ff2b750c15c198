/*
 * Walks up from the project base path until the first directory holding an executable
 * bin/localenv.sh, then scans downward from the base path. Both passes fill one map keyed by path,
 * so a checkout found twice is listed once. Each label comes from COMPOSE_PROJECT_NAME in
 * .env.local or .env, falling back to the directory name.
 */
package dev.localenv.phpstorm

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Locates localenv checkouts reachable from the open project: the project root (or any of its
 * ancestors) is itself a checkout, and so is any checkout nested a few levels below it.
 */
object LocalenvRootFinder {
    /**
     * Hidden entries and entries with these names are skipped, so the scan never descends into
     * dependency or build output trees.
     */
    private val SKIPPED_DIRECTORIES = setOf("node_modules", "vendor", "out", "dist", "build")
    private const val SCAN_DEPTH = 3

    private val COMPOSE_PROJECT_NAME_PATTERN =
            Regex("^\\s*(?:export\\s+)?COMPOSE_PROJECT_NAME=([^\\n#]*)", RegexOption.MULTILINE)

    fun findAll(project: Project): List<LocalenvRoot> {
        val basePath = project.basePath ?: return emptyList()
        val start = Path.of(basePath).toAbsolutePath().normalize()
        // The upward hit is inserted first, so putIfAbsent in scanDown keeps that entry for the
        // same path.
        val roots = linkedMapOf<Path, LocalenvRoot>()

        var current: Path? = start
        while (current != null) {
            val root = rootAt(current)
            if (root != null) {
                roots[root.path] = root
                // Only the nearest enclosing checkout counts; ancestors above it are not checked.
                break
            }
            current = current.parent
        }
        scanDown(start, SCAN_DEPTH, roots)

        // Ties on label are broken by path, so the order is stable.
        return roots.values.sortedWith(compareBy({ it.label }, { it.path }))
    }

    private fun scanDown(directory: Path, depth: Int, roots: MutableMap<Path, LocalenvRoot>) {
        rootAt(directory)?.let {
            roots.putIfAbsent(it.path, it)
            // Subdirectories of a checkout are not scanned.
            return
        }
        // At depth 0 a directory is still tested as a root, but its children are not listed.
        if (depth <= 0) return

        val entries =
                runCatching {
                            Files.newDirectoryStream(directory).use {
                                it.toList()
                            }
                        }
                        .getOrNull()
                        ?: return
        for (entry in entries) {
            val name = entry.fileName?.toString() ?: continue
            if (name.startsWith(".") || name in SKIPPED_DIRECTORIES) continue
            // Symbolic links are not followed, which prevents cycles.
            if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) scanDown(entry, depth - 1, roots)
        }
    }

    private fun rootAt(directory: Path): LocalenvRoot? {
        val script = directory.resolve("bin/localenv.sh")
        if (!Files.isRegularFile(script) || !Files.isExecutable(script)) return null
        val label = composeProjectName(directory) ?: directory.fileName?.toString() ?: "localenv"
        return LocalenvRoot(directory, label)
    }

    private fun composeProjectName(directory: Path): String? {
        for (file in listOf(".env.local", ".env")) {
            // .env.local is read first, so its value wins; missing files are skipped.
            val text = runCatching { Files.readString(directory.resolve(file)) }.getOrNull() ?: continue
            val match = COMPOSE_PROJECT_NAME_PATTERN.find(text) ?: continue
            // For example, export COMPOSE_PROJECT_NAME="shop" # x yields shop, because the pattern
            // stops at #. A blank value moves on to the next file.
            val value = match.groupValues[1].trim().removeSurrounding("\"").removeSurrounding("'")
            if (value.isNotBlank()) return value
        }
        return null
    }
}
