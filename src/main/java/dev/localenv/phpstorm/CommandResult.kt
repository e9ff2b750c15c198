/*
 * Holds a command's exit code and captured output; only exit code zero counts as success.
 */
package dev.localenv.phpstorm

data class CommandResult(val exitCode: Int, val stdout: String, val stderr: String) {
    val isSuccess: Boolean = exitCode == 0
}
