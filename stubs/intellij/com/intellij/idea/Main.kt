// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import kotlin.system.exitProcess

/** The host's part: opens the plug-in's tool window on a project folder (default: the current one). */
object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
        val project = Project(folder.toString())

        SwingUtilities.invokeLater {
            val toolWindow = openToolWindow(project)
            val tabs = JTabbedPane()
            toolWindow.contentManager.contents.forEach { tabs.addTab(it.displayName, it.component) }
            JFrame("${toolWindow.id}: $folder").apply {
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosing(event: WindowEvent) {
                        Disposer.dispose(project)
                        exitProcess(0)
                    }
                })
                contentPane.add(tabs)
                setSize(1200, 700)
                setLocationRelativeTo(null)
                isVisible = true
            }
            project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(toolWindow)
        }
    }

    /** Creates the tool window that META-INF/plugin.xml registers, with its factory's content; on the event thread. */
    fun openToolWindow(project: Project): ToolWindow {
        val pluginXml = Main::class.java.getResourceAsStream("/META-INF/plugin.xml") ?: error("no META-INF/plugin.xml on the classpath")
        val entry = pluginXml.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            .getElementsByTagName("toolWindow").item(0) as Element
        val toolWindow = ToolWindow(entry.getAttribute("id"), Disposer.newDisposable("tool window").also { Disposer.register(project, it) })
        val factory = Class.forName(entry.getAttribute("factoryClass")).getDeclaredConstructor().newInstance() as ToolWindowFactory
        factory.createToolWindowContent(project, toolWindow)
        return toolWindow
    }
}
