/*
 * Fills the tool window with one panel per root that LocalenvRootFinder finds in the project, or
 * with a single rootless panel when it finds none. The panels are collected in a list so that a
 * message-bus listener can reach them. Each time this tool window is shown, the listener calls
 * refresh and then checkForUpdates on every panel.
 */
package dev.localenv.phpstorm

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.ui.content.ContentFactory

class LocalenvToolWindowFactory : ToolWindowFactory {

    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        val roots = LocalenvRootFinder.findAll(project)
        val contentFactory = ContentFactory.getInstance()
        val panels = mutableListOf<LocalenvToolWindowPanel>()

        // With no roots, a single panel gets a null root, so the window still shows content.
        if (roots.isEmpty()) {
            val panel = LocalenvToolWindowPanel(project, null)
            panels += panel
            val content = contentFactory.createContent(panel, "", false)
            toolWindow.contentManager.addContent(content)
        } else {
            // A single root gets a blank tab title. Root labels appear only when several tabs need
            // telling apart.
            val showLabel = roots.size > 1
            for (root in roots) {
                val panel = LocalenvToolWindowPanel(project, root)
                panels += panel
                val tabName = if (showLabel) root.label else ""
                val content = contentFactory.createContent(panel, tabName, false)
                toolWindow.contentManager.addContent(content)
            }
        }

        // Refresh every panel whenever this tool window is shown again
        project.messageBus.connect(toolWindow.disposable).subscribe(
            ToolWindowManagerListener.TOPIC,
            object : ToolWindowManagerListener {
                override fun toolWindowShown(shownToolWindow: ToolWindow) {
                    // The listener hears about every tool window shown in the project, so the id
                    // check keeps the work to this one.
                    if (shownToolWindow.id == toolWindow.id) {
                        panels.forEach { panel ->
                            panel.refresh()
                            panel.checkForUpdates()
                        }
                    }
                }
            }
        )
    }
}
