// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlin.concurrent.thread

open class ProgressIndicator {
    var isIndeterminate = false
}

abstract class Task(val project: Project?, val title: String) {
    abstract fun run(indicator: ProgressIndicator)

    abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
}

class ProgressManager {
    /** Runs the task on a background thread. */
    fun run(task: Task) {
        thread(name = task.title, isDaemon = true) { task.run(ProgressIndicator()) }
    }

    companion object {
        @JvmStatic
        fun getInstance() = ProgressManager()
    }
}
