/*
 * Drives each job of the tool window end to end. A sample checkout is copied into a temporary
 * folder and some of its services are enabled through its bin/localenv.sh. The tool window is then
 * opened on it as the host opens it. Tests act on the panel on the event thread (clicks, menu
 * items, table edits). Commands run as separate processes, so tests then poll with waitUntil for
 * the status line, the output text or a tab's text. Hosts are closed through use, which disposes
 * the project and waits for every child process to end.
 */
package dev.localenv.phpstorm

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JPasswordField
import javax.swing.JTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** One test a job of the tool window, on a copy of the sample checkout driven through its real bin/localenv.sh. */
class ToolWindowJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Every test that copies the sample puts it in this same folder under its own temp folder.
     */
    private val checkout get() = dir.resolve("checkout")

    /**
     * Enables the given services before the window opens, so the first listing already shows them,
     * and returns only after that listing has loaded.
     */
    private fun openSample(vararg activeServices: String): ToolWindowOnHost {
        copySample(checkout)
        activeServices.forEach { localenv(checkout, "enable", it) }
        return ToolWindowOnHost(checkout).loaded()
    }

    @Test
    fun `opens a tab per checkout named by COMPOSE_PROJECT_NAME, or the not-found panel`() {
        // A folder with no checkout gives one tab with an empty name.
        ToolWindowOnHost(Files.createDirectories(dir.resolve("empty"))).use { host ->
            assertEquals(listOf(""), host.tabNames)
            // The status line and message are checked only after the shown event is published.
            host.shown()
            assertEquals("localenv root not found", host.panel.statusLine)
            assertTrue(host.panel.output.text.startsWith("Open the localenv repository"))
        }
        copySample(dir.resolve("projects/one"))
        // The second checkout sits one level deeper and takes its name from .env.local, so the two
        // tabs carry different names.
        Files.writeString(copySample(dir.resolve("projects/deeper/two")).resolve(".env.local"), "COMPOSE_PROJECT_NAME=another\n")
        ToolWindowOnHost(dir.resolve("projects")).loaded().use { assertEquals(listOf("another", "sample-shop"), it.tabNames) }
        // Opened from inside bin, the search walks up to the single checkout, and a single
        // checkout gives one tab with an empty name.
        ToolWindowOnHost(dir.resolve("projects/one/bin")).loaded().use { assertEquals(listOf(""), it.tabNames) }
    }

    @Test
    fun `lists the services with statuses and filters them by group tab`() = openSample("storefront").use { host ->
        val panel = host.panel
        onEdt {
            // Only storefront was enabled, so it alone is ticked and running.
            assertEquals("loaded 4 services", panel.statusLine)
            assertEquals(
                listOf(listOf(true, "Shop Storefront", "running"), listOf(false, "Checkout API", "stopped"),
                    listOf(false, "Mailpit", "stopped"), listOf(false, "MariaDB", "stopped")),
                panel.rows(),
            )
            assertEquals(listOf("All", "Shared Tools", "Shop"), (0 until panel.groupTabs.tabCount).map(panel.groupTabs::getTitleAt))
            // Index 2 is the Shop group, which filters the table down to its two services.
            panel.groupTabs.selectedIndex = 2
            assertEquals(listOf("Shop Storefront", "Checkout API"), panel.rows().map { it[1] })
        }
    }

    @Test
    fun `ticking a box enables the service, unticking disables it`() = openSample().use { host ->
        val panel = host.panel
        // Column 0 is the active box, and row 0 is Shop Storefront.
        onEdt { panel.table.setValueAt(true, 0, 0) }
        assertTrue("Container storefront-nginx  Started" in panel.awaitCommand())
        waitUntil("running") { panel.status("Shop Storefront") == "running" }
        onEdt { panel.table.setValueAt(false, 0, 0) }
        assertTrue(panel.awaitCommand().startsWith("disable storefront\n\nDisabling storefront"))
        // Only the first three cells are compared: box, service and status.
        waitUntil("stopped") { panel.rows()[0].take(3) == listOf(false, "Shop Storefront", "stopped") }
    }

    @Test
    fun `shows the selected service's status as pretty JSON`() = openSample("mailpit").use { host ->
        val panel = host.panel
        // The menu is built for the row selected just before, so the selection must come first.
        onEdt { panel.select("Mailpit"); panel.menuItem("Show Service Status").doClick() }
        waitUntil("status") { panel.statusLine == "loaded status for mailpit" }
        // The output must match the CLI's own JSON exactly, once pretty-printed.
        assertEquals(JsonPrettyPrinter.pretty(localenv(checkout, "status", "mailpit", "--json").stdout), onEdt { panel.output.text })
        // Shows the two-space indentation of the pretty form.
        assertTrue("\n  \"active\": true," in onEdt { panel.output.text })
    }

    @Test
    fun `restarts the selected service`() = openSample("storefront").use { host ->
        onEdt { host.panel.select("Shop Storefront"); host.panel.menuItem("Restart Service").doClick() }
        val output = host.panel.awaitCommand()
        // A streamed command's output starts with the command line and a blank line, then the
        // script's output.
        assertTrue(output.startsWith("restart storefront\n\nRestarting storefront\nContainer storefront-php  Started"), output)
        assertTrue(output.endsWith("\nexit code: 0\n"))
    }

    @Test
    fun `follows logs in one closable tab whose closing ends the process`() = openSample("storefront").use { host ->
        val panel = host.panel
        // Asking twice must still leave a single logs tab, which is checked further down.
        repeat(2) { onEdt { panel.select("Shop Storefront"); panel.menuItem("Follow Service Logs").doClick() } }
        waitUntil("log lines") { "Enabling storefront" in panel.tabText("Logs: Shop Storefront") }
        // Finds the process following the log by the log file in its command line.
        val logProcess = { ProcessHandle.current().descendants().filter { "logs/storefront.log" in it.info().commandLine().orElse("") }.findFirst().get() }
        // Keeps the current tab so that a reopened one can be told apart from it.
        val ended = onEdt { panel.tab("Logs: Shop Storefront") }
        logProcess().destroy()
        // The menu item is clicked on each poll until the panel has noticed the ended process and
        // built a new tab in place of the old one.
        waitUntil("logs reopened after their process ended") {
            panel.menuItem("Follow Service Logs").doClick()
            panel.tab("Logs: Shop Storefront") !== ended
        }
        waitUntil("log lines again") { "Enabling storefront" in panel.tabText("Logs: Shop Storefront") }
        val tail = logProcess()
        onEdt {
            // Following logs must not open the project console as a side effect.
            assertEquals(-1, panel.detailTabs.indexOfTab("Console: Project"))
            assertEquals(1, panel.tabCount("Logs: Shop Storefront"))
            assertEquals("Logs: Shop Storefront", panel.detailTabs.getTitleAt(panel.detailTabs.selectedIndex))
            val header = panel.detailTabs.getTabComponentAt(panel.detailTabs.indexOfTab("Logs: Shop Storefront"))
            // The close button sits in the tab's header component, not in the tab body.
            header.all<JButton>().single().doClick()
            assertEquals(-1, panel.detailTabs.indexOfTab("Logs: Shop Storefront"))
        }
        // Closing the tab must also end the new follower process within five seconds.
        assertTrue(tail.onExit().get(5, TimeUnit.SECONDS).let { !it.isAlive })
    }

    @Test
    fun `opens the service console as a terminal that runs typed lines`() = openSample("mailpit").use { host ->
        val panel = host.panel
        onEdt { panel.select("Mailpit"); panel.menuItem("Open Service Console").doClick() }
        waitUntil("the console") { "Console of Mailpit" in panel.tabText("Console: Mailpit") }
        // The arithmetic is escaped from Kotlin, so typed-42 can only appear if a shell ran the
        // line, not if the text was merely echoed back.
        onEdt { panel.typeInto("Console: Mailpit", "echo typed-\$((6*7))") }
        waitUntil("the typed line's output") { "typed-42" in panel.tabText("Console: Mailpit") }
    }

    @Test
    fun `opens an active service's URL in the browser`() = openSample("storefront").use { host ->
        val browser = Path.of(System.getenv("BROWSER"))
        Files.createDirectories(browser.parent)
        Files.writeString(browser, "#!/bin/sh\necho \"\$1\" > \"\$0.url\"\n")
        browser.toFile().setExecutable(true)
        // Removes any .url file left from earlier, so only this click can create it.
        Files.deleteIfExists(Path.of("$browser.url"))
        onEdt {
            host.panel.select("Checkout API")
            // Checkout API is not active, so its browser item is disabled.
            assertFalse(host.panel.menuItem("Open Service in Browser").isEnabled)
            host.panel.select("Shop Storefront")
            host.panel.menuItem("Open Service in Browser").doClick()
        }
        // Waits for content as well as the file, because the file can exist before the URL is
        // written into it.
        waitUntil("the browser") { Files.exists(Path.of("$browser.url")) && Files.readString(Path.of("$browser.url")).isNotEmpty() }
        assertEquals("https://shop.localenv.test\n", Files.readString(Path.of("$browser.url")))
    }

    @Test
    fun `refreshes on demand and when the tool window is shown again`() = openSample().use { host ->
        val panel = host.panel
        // The change is made outside the panel, so the panel only sees it after the refresh.
        localenv(checkout, "enable", "mailpit")
        onEdt { panel.menuItem("Refresh Services").doClick() }
        waitUntil("mailpit running") { panel.status("Mailpit") == "running" }
        localenv(checkout, "disable", "mailpit")
        // Publishing the shown event alone must trigger a reload.
        host.shown()
        waitUntil("mailpit stopped") { panel.status("Mailpit") == "stopped" }
    }

    @Test
    fun `restarts the environment`() = openSample("storefront").use { host ->
        localenv(checkout, "down")
        onEdt { host.panel.button("Restart Environment").doClick() }
        assertTrue("Restarting storefront\nContainer storefront-php  Started" in host.panel.awaitCommand())
        waitUntil("running") { host.panel.status("Shop Storefront") == "running" }
    }

    @Test
    fun `stops the environment`() = openSample("storefront").use { host ->
        onEdt { host.panel.button("Stop Environment").doClick() }
        assertTrue("Container storefront-php  Removed" in host.panel.awaitCommand())
        waitUntil("stopped") { host.panel.status("Shop Storefront") == "stopped" }
    }

    @Test
    fun `saves edited settings as local overrides`() {
        copySample(checkout)
        val cli = LocalenvCli(LocalenvRoot(checkout, "sample-shop"))
        val dialog = onEdt { LocalenvSettingsDialog(Project(checkout.toString()), cli.settings()) }
        // A multi-byte string long enough to need more than one read, so saving and reading back
        // cannot rely on a single buffer.
        val longerThanOneRead = "€".repeat(10000)
        onEdt {
            // Field 1 holds APP_ENV, field 2 HTTP_PORT, and the last one is a password field.
            val fields = dialog.contentPane.all<JTextField>()
            assertTrue(fields.last() is JPasswordField)
            fields[1].text = longerThanOneRead
            fields[2].text = "8081"
        }
        cli.saveSettings(dialog.updatedSettings())
        // Only the two edited keys are written to .env.local, each in double quotes.
        assertEquals("APP_ENV=\"$longerThanOneRead\"\nHTTP_PORT=\"8081\"\n", Files.readString(checkout.resolve(".env.local")))
        val reopened = onEdt { LocalenvSettingsDialog(Project(checkout.toString()), cli.settings()) }
        assertEquals(listOf(longerThanOneRead, "8081"), onEdt { reopened.contentPane.all<JTextField>().slice(1..2).map { it.text } })
        // On reopening, the saved values show as local overrides of .env.
        assertTrue(onEdt { reopened.contentPane.all<javax.swing.JLabel>().any { it.text == "Local override; default is defined in .env" } })
    }

    @Test
    fun `refreshes images`() = openSample("mailpit").use { host ->
        onEdt { host.panel.button("Refresh Images").doClick() }
        assertTrue(host.panel.awaitCommand().startsWith("refresh images\n\nPulling mailpit ... done\n"))
    }

    @Test
    fun `refreshes active repositories, refused while a file under the checkout is unsaved`() = openSample("storefront").use { host ->
        val upstream = Files.createDirectories(dir.resolve("storefront-upstream"))
        Files.writeString(upstream.resolve("a.txt"), "a")
        commitAll(upstream, "a")
        git(Files.createDirectories(checkout.resolve("repos")), "clone", "-q", upstream.toString(), "storefront")
        Files.writeString(upstream.resolve("b.txt"), "b")
        commitAll(upstream, "b")

        val unsaved = checkout.resolve("services.conf").toString()
        // One unsaved file lies under the checkout and one elsewhere, and only the first must
        // block the refresh and be listed.
        FileDocumentManager.getInstance().unsavedDocuments = arrayOf(Document(VirtualFile(unsaved)), Document(VirtualFile("/elsewhere/x.php")))
        try {
            onEdt { host.panel.button("Refresh Active Repositories").doClick() }
            waitUntil("the refusal") { host.panel.statusLine == "refresh blocked by unsaved files" }
            assertEquals("Cannot refresh active repositories while these files have unsaved changes:\n\n  $unsaved\n\nSave or discard the changes, then try again.\n", onEdt { host.panel.output.text })
        } finally {
            // Clears the unsaved files even when an assertion fails, so the second click and later
            // tests are not blocked.
            FileDocumentManager.getInstance().unsavedDocuments = emptyArray()
        }
        onEdt { host.panel.button("Refresh Active Repositories").doClick() }
        assertTrue("Updating repos/storefront" in host.panel.awaitCommand())
        // The pulled b.txt shows that the refresh reached the new commit.
        assertEquals("b", Files.readString(checkout.resolve("repos/storefront/b.txt")))
    }

    @Test
    fun `opens the project console once, in the project folder`() = openSample().use { host ->
        val panel = host.panel
        // Clicking twice must give a single project console tab.
        repeat(2) { onEdt { panel.button("Open Project Console").doClick() } }
        onEdt {
            assertEquals(1, panel.tabCount("Console: Project"))
            panel.typeInto("Console: Project", "pwd")
        }
        // pwd prints the checkout path on its own line, which shows the console starts in the
        // project folder.
        waitUntil("pwd") { "\n${checkout}\n" in panel.tabText("Console: Project") }
    }

    @Test
    fun `shows an Update button for upstream commits, and pulls them`() {
        // The checkout is a clone of a committed upstream. The upstream then gets one more commit
        // that adds a service, which leaves the clone one commit behind.
        val upstream = copySample(dir.resolve("upstream"))
        commitAll(upstream, "sample")
        git(dir, "clone", "-q", upstream.toString(), "checkout")
        Files.writeString(upstream.resolve("services.conf"), "shop|extra|Extra|extra|||\n", java.nio.file.StandardOpenOption.APPEND)
        commitAll(upstream, "extra service")

        ToolWindowOnHost(dir.resolve("checkout")).loaded().use { host ->
            val panel = host.panel
            // The Update button shows up as the header of a tab with this title, only after the
            // remote check finishes, so the test waits for it.
            waitUntil("the Update button") { panel.detailTabs.indexOfTab("\u200B\u200B") >= 0 }
            onEdt {
                val button = panel.detailTabs.getTabComponentAt(panel.detailTabs.indexOfTab("\u200B\u200B")) as JButton
                assertEquals("Update localenv (1 new commit behind remote)", button.toolTipText)
                button.doClick()
            }
            assertTrue("Fast-forward" in panel.awaitCommand())
            // After the pull, the added service raises the count to five.
            waitUntil("five services") { panel.statusLine == "loaded 5 services" }
            // Once the checkout is up to date, the Update button's tab is gone.
            assertEquals(-1, onEdt { panel.detailTabs.indexOfTab("\u200B\u200B") })
        }
    }
}
