// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package org.jetbrains.plugins.terminal

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.terminal.ui.TerminalWidget
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.io.File
import java.io.IOException
import javax.swing.JPanel

/** A terminal without a pseudo-terminal: the shell's output above, a line to type into below. */
class LocalTerminalDirectRunner private constructor(private val project: Project) {
    fun startShellTerminalWidget(
        parent: Disposable,
        startupOptions: ShellStartupOptions,
        deferSessionStartUntilUiShown: Boolean,
    ): TerminalWidget {
        val command = startupOptions.shellCommand ?: listOf(System.getenv("SHELL") ?: "/bin/sh")
        val handler = OSProcessHandler(
            GeneralCommandLine(command)
                .withWorkDirectory(startupOptions.workingDirectory?.let(::File))
                .withEnvironment(startupOptions.envVariables)
        )
        val console = TextConsoleBuilderFactory.getInstance().createBuilder(project).console
        console.attachToProcess(handler)
        val input = JBTextField().apply {
            addActionListener {
                console.print("$ $text\n")
                try {
                    handler.process.outputStream.apply { write("$text\n".toByteArray()); flush() }
                } catch (e: IOException) {
                    console.print("[${e.message}]\n")
                }
                text = ""
            }
        }
        Disposer.register(parent, handler::destroyProcess)
        // The process starts right away because this stub ignores deferSessionStartUntilUiShown,
        // unlike the IntelliJ terminal, which when that flag is true waits until the widget is
        // shown before starting the shell session.
        handler.startNotify()
        return TerminalWidget(JPanel(BorderLayout()).apply {
            add(console.component, BorderLayout.CENTER)
            add(input, BorderLayout.SOUTH)
        })
    }

    companion object {
        @JvmStatic
        fun createTerminalRunner(project: Project) = LocalTerminalDirectRunner(project)
    }
}
