package dev.localenv.phpstorm

import com.intellij.idea.Main
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities

// Test helpers: copies of the sample checkout, the tool window opened as the stand-in host opens it,
// and reading or clicking what the user sees, always on the event thread.

/** Copies stubs/localenv (without its run state) to [target], keeping the script's run bit. */
fun copySample(target: Path): Path {
    // Relative to the working directory of the test run.
    val sample = Path.of("stubs/localenv")
    // Target itself must not exist yet: the walk copies the sample root first, and Files.copy
    // refuses an existing target.
    Files.createDirectories(target.parent)
    // Files.walk visits a folder before its contents, so every copy finds its parent; only
    // top-level names are matched against the excluded set.
    Files.walk(sample).use { paths ->
        paths.filter { sample.relativize(it).firstOrNull()?.toString() !in setOf(".state", ".env.local", "repos") }
            .forEach { Files.copy(it, target.resolve(sample.relativize(it).toString()), StandardCopyOption.COPY_ATTRIBUTES) }
    }
    return target
}

fun localenv(checkout: Path, vararg args: String): CommandResult = LocalenvCli(LocalenvRoot(checkout, "test")).run(*args)

fun git(directory: Path, vararg args: String) {
    // These settings let commits run without a global git identity and name the first branch main.
    val process = ProcessBuilder(listOf("git", "-c", "user.name=test", "-c", "user.email=test@localhost", "-c", "init.defaultBranch=main") + args)
        .directory(directory.toFile()).redirectErrorStream(true).start()
    val output = process.inputStream.readAllBytes().decodeToString()
    // Stderr is merged in, so the failure message carries git's own errors.
    check(process.waitFor() == 0) { "git ${args.joinToString(" ")}: $output" }
}

fun commitAll(directory: Path, message: String) {
    // A repository is initialised only once; later calls just add and commit.
    if (!Files.exists(directory.resolve(".git"))) git(directory, "init", "-q")
    git(directory, "add", "-A")
    git(directory, "commit", "-qm", message)
}

fun <T> onEdt(block: () -> T): T {
    var result: Result<T>? = null
    // Catching on the event thread lets failures, assertions included, rethrow in the caller;
    // invokeAndWait throws if called from the event thread, so calls cannot nest.
    SwingUtilities.invokeAndWait { result = runCatching(block) }
    return result!!.getOrThrow()
}

fun waitUntil(what: String, condition: () -> Boolean) {
    // Polls the condition on the event thread every 50 ms for at most 20 seconds.
    val deadline = System.currentTimeMillis() + 20_000
    while (!onEdt(condition)) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(50)
    }
}

/** The tool window on [folder], as the host creates it from plugin.xml. */
class ToolWindowOnHost(folder: Path) : AutoCloseable {
    val project = Project(folder.toString())
    val toolWindow = onEdt { Main.openToolWindow(project) }

    val tabNames get() = toolWindow.contentManager.contents.map { it.displayName }
    val panels get() = toolWindow.contentManager.contents.map { it.component as LocalenvToolWindowPanel }
    /**
     * The first tab, which is the only one for a single checkout.
     */
    val panel get() = panels.first()

    /**
     * Publishes toolWindowShown as the host does when the user opens the window.
     */
    fun shown() = onEdt { project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(toolWindow) }

    /** Waits for every panel's first list of services. */
    fun loaded() = apply { waitUntil("services") { panels.all { it.statusLine.startsWith("loaded") } } }

    /** Disposes the project, then waits for the processes it started, so that none writes into a deleted folder. */
    override fun close() {
        // Disposal comes first so the panels end their processes; the wait then covers every child
        // of the test JVM, not only this project's.
        Disposer.dispose(project)
        waitUntil("the processes to end") { ProcessHandle.current().descendants().noneMatch { it.isAlive } }
    }
}

/**
 * Depth first, the component itself before its children.
 */
fun Component.tree(): List<Component> = listOf(this) + (this as? Container)?.components.orEmpty().flatMap { it.tree() }

inline fun <reified T : Component> Component.all(): List<T> = tree().filterIsInstance<T>()

/**
 * These getters assume the panel's BorderLayout with the status label south and the split pane in
 * the center; another layout fails the cast.
 */
private val LocalenvToolWindowPanel.south get() = (layout as BorderLayout).getLayoutComponent(BorderLayout.SOUTH)
private val LocalenvToolWindowPanel.split get() = (layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER) as JSplitPane
val LocalenvToolWindowPanel.statusLine: String get() = (south as JLabel).text
val LocalenvToolWindowPanel.detailTabs get() = split.rightComponent as JTabbedPane
val LocalenvToolWindowPanel.groupTabs get() = split.leftComponent.all<JTabbedPane>().single()
val LocalenvToolWindowPanel.table get() = all<JTable>().single()

/** The visible rows: active box, service, status. */
fun LocalenvToolWindowPanel.rows() = (0 until table.rowCount).map { row -> (0 until table.columnCount).map { table.getValueAt(row, it) } }

/**
 * Column 1 is the service name and 2 its status; single throws unless the service is listed
 * exactly once.
 */
fun LocalenvToolWindowPanel.status(service: String) = rows().single { it[1] == service }[2]

fun LocalenvToolWindowPanel.select(service: String) {
    // An unknown service gives -1, which the table rejects.
    val row = rows().indexOfFirst { it[1] == service }
    table.setRowSelectionInterval(row, row)
}

/** The right-click menu, as built for the selected row. */
fun LocalenvToolWindowPanel.menuItem(label: String): JMenuItem {
    // Calls the private builder, so the menu reflects the row selected at that moment.
    val menu = javaClass.getDeclaredMethod("servicePopupMenu").apply { isAccessible = true }.invoke(this) as JPopupMenu
    return menu.components.filterIsInstance<JMenuItem>().single { it.text == label }
}

/**
 * The tooltip must match exactly one button.
 */
fun LocalenvToolWindowPanel.button(tooltip: String) = all<JButton>().single { it.toolTipText == tooltip }

fun LocalenvToolWindowPanel.tabCount(title: String) = (0 until detailTabs.tabCount).count { detailTabs.getTitleAt(it) == title }

/**
 * An absent title gives index -1, which getComponentAt rejects.
 */
fun LocalenvToolWindowPanel.tab(title: String): Component = detailTabs.getComponentAt(detailTabs.indexOfTab(title))

fun LocalenvToolWindowPanel.tabText(title: String) = tab(title).all<JTextArea>().single().text

/** Types a line into a terminal tab. */
fun LocalenvToolWindowPanel.typeInto(title: String, line: String) = tab(title).all<JTextField>().single().run {
    text = line
    // Fires the field's action listeners as Enter would; callers run this on the event thread.
    postActionEvent()
}

/** Waits for a streamed command's exit code and the list of services after it. */
fun LocalenvToolWindowPanel.awaitCommand(): String {
    // Waiting for the loaded status as well ensures the refresh after the command has finished.
    waitUntil("the command") { "exit code:" in output.text && statusLine.startsWith("loaded") }
    return onEdt { output.text }
}
