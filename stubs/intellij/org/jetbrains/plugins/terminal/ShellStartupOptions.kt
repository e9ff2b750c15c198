// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package org.jetbrains.plugins.terminal

class ShellStartupOptions private constructor(
    val workingDirectory: String?,
    val shellCommand: List<String>?,
    val envVariables: Map<String, String>,
) {
    class Builder {
        private var workingDirectory: String? = null
        private var shellCommand: List<String>? = null
        private var envVariables: Map<String, String> = emptyMap()

        fun workingDirectory(directory: String?) = apply { workingDirectory = directory }

        fun shellCommand(command: List<String>?) = apply { shellCommand = command }

        fun envVariables(variables: Map<String, String>) = apply { envVariables = variables }

        fun build() = ShellStartupOptions(workingDirectory, shellCommand, envVariables)
    }
}
