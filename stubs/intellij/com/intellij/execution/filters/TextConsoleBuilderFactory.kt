// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.execution.filters

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

class TextConsoleBuilder {
    val console: ConsoleView get() = ConsoleView()
}

class TextConsoleBuilderFactory {
    fun createBuilder(project: Project) = TextConsoleBuilder()

    companion object {
        @JvmStatic
        fun getInstance() = TextConsoleBuilderFactory()
    }
}
