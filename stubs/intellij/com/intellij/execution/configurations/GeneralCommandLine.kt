// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.execution.configurations

import java.io.File

class GeneralCommandLine(private val command: List<String>) {
    /** CONSOLE: the process inherits the IDE's environment, with [withEnvironment]'s variables over it. */
    enum class ParentEnvironmentType { CONSOLE }

    private var workDirectory: File? = null
    private val environment = LinkedHashMap<String, String>()

    fun withWorkDirectory(directory: File?) = apply { workDirectory = directory }

    fun withParentEnvironmentType(type: ParentEnvironmentType) = this

    fun withEnvironment(variables: Map<String, String>) = apply { environment.putAll(variables) }

    /** Starts the command, stderr joined to stdout. */
    fun createProcess(): Process = ProcessBuilder(command)
        .directory(workDirectory)
        .redirectErrorStream(true)
        .apply { environment().putAll(environment) }
        .start()
}
