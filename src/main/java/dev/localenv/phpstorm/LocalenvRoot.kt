/*
 * Pairs a directory and label with the bin/localenv.sh script path resolved under that directory.
 */
package dev.localenv.phpstorm

import java.nio.file.Path

data class LocalenvRoot(val path: Path, val label: String) {
    val script: Path = path.resolve("bin/localenv.sh")
}
