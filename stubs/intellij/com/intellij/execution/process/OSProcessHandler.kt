// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Starts the command line at once; [startNotify] begins handing its output to the attached consoles. */
class OSProcessHandler(commandLine: GeneralCommandLine) {
    val process: Process = commandLine.createProcess()
    internal val outputListeners = CopyOnWriteArrayList<(String) -> Unit>()

    val isProcessTerminated: Boolean get() = !process.isAlive

    /**
     * Reads only standard output; the platform handler also reports standard error.
     */
    fun startNotify() {
        thread(name = "process output", isDaemon = true) {
            val buffer = CharArray(DEFAULT_BUFFER_SIZE)
            process.inputStream.reader().use { reader ->
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    val text = String(buffer, 0, read)
                    outputListeners.forEach { it(text) }
                }
            }
        }
    }

    /** Ends the process and everything it started. */
    fun destroyProcess() {
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }
}
