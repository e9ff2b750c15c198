/*
 * Runs a caller-supplied action as a cancellable background task with an indeterminate progress
 * bar, reporting any exception in the panel's output and ending its busy state.
 */
package dev.localenv.phpstorm

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project

class LocalenvToolWindowPanelBackgroundTask(
    title: String,
    private val work: () -> Unit,
    private val panel: LocalenvToolWindowPanel,
    project: Project,
) : Task.Backgroundable(project, title, true) {
    override fun run(indicator: ProgressIndicator) {
        try {
            indicator.isIndeterminate = true
            work()
        } catch (e: Exception) {
            // Show the failure in the output area on the UI thread
            panel.ui {
                // Exceptions without a message show their toString form instead.
                panel.output.text = e.message ?: e.toString()
                panel.setBusy(false, "failed")
            }
        }
    }
}
