/*
 * Checks the rules behind the tool window's jobs: how checkout roots are found and labelled, how
 * container states become service statuses, how settings are checked and annotated, how the
 * command PATH is built, and how failed commands become messages. Each test builds checkouts under
 * a temporary folder. Some are minimal, with a bin/localenv.sh that runs a given shell snippet.
 * Others are copies of the sample checkout, driven through its own script. Swing parts are read on
 * the event thread through onEdt.
 */
package dev.localenv.phpstorm

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JLabel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The rules and error paths the jobs rest on. */
class LocalenvRulesTest {
    /**
     * JUnit gives each test a fresh folder, so checkouts from one test never show up in another's
     * search.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * Builds a checkout at path: bin/localenv.sh runs script under a sh shebang and is executable
     * unless told otherwise, with an optional .env holding env. Returns the checkout root.
     */
    private fun checkout(path: String, script: String = "exit 0", env: String? = null, executable: Boolean = true): Path {
        // The parent of the created bin folder is the checkout root, so a single call creates both
        // levels.
        val root = Files.createDirectories(dir.resolve(path).resolve("bin")).parent
        Files.writeString(root.resolve("bin/localenv.sh"), "#!/bin/sh\n$script\n").toFile().setExecutable(executable)
        env?.let { Files.writeString(root.resolve(".env"), it) }
        return root
    }

    /**
     * Runs the root finder from a project opened at path. Each root comes back relative to the
     * temp folder, paired with its label, in the finder's order.
     */
    private fun find(path: String) = LocalenvRootFinder.findAll(Project(dir.resolve(path).toString())).map { dir.relativize(it.path).toString() to it.label }

    @Test
    fun `root finder looks at ancestors and three levels down, skipping tool and hidden folders and scripts that can't run`() {
        checkout("a/b/c")
        // d/e/f/g lies four levels below the temp folder, one level past the search depth, so only
        // the search started from d reaches it.
        checkout("d/e/f/g")
        // These roots lie only two levels deep, well within reach, so their absence comes from the
        // folder names alone.
        listOf("node_modules/x", "vendor/x", "out/x", "dist/x", "build/x", ".hidden/x").forEach { checkout(it) }
        // Without its run bit the script does not make this folder a root.
        checkout("not-executable", executable = false)
        assertEquals(listOf("a/b/c" to "c"), find(""))
        // Starting deep inside the checkout finds it by walking up through its ancestors.
        assertEquals(listOf("a/b/c" to "c"), find("a/b/c/src/deep"))
        assertEquals(listOf("d/e/f/g" to "g"), find("d"))
    }

    @Test
    fun `root label is COMPOSE_PROJECT_NAME from env local over env, without export, quotes or comment`() {
        // The commented line is ignored, and the exported line loses export, its quotes and its
        // trailing comment, which gives quoted.
        checkout("one", env = "# COMPOSE_PROJECT_NAME=commented\nexport COMPOSE_PROJECT_NAME=\"quoted\" # note\n")
        // The single-quoted value in .env.local, with leading spaces, wins over base from .env.
        Files.writeString(checkout("two", env = "COMPOSE_PROJECT_NAME=base\n").resolve(".env.local"), "  COMPOSE_PROJECT_NAME='local'\n")
        // An empty value in .env.local does not override, so the label falls back to .env.
        Files.writeString(checkout("three", env = "COMPOSE_PROJECT_NAME=from-env\n").resolve(".env.local"), "COMPOSE_PROJECT_NAME=\n")
        // The expected order follows the labels alphabetically, not the folder names.
        assertEquals(listOf("three" to "from-env", "two" to "local", "one" to "quoted"), find(""))
    }

    @Test
    fun `service status follows its containers' states`() {
        val sample = copySample(dir.resolve("sample"))
        // All four sample services are enabled, so each has containers whose states count.
        listOf("storefront", "checkout", "mailpit", "database").forEach { localenv(sample, "enable", it) }
        val cli = LocalenvCli(LocalenvRoot(sample, "sample"))
        fun states(vararg containers: Pair<String, String>): List<String> {
            // The state files stay in place between calls, so each call only changes the
            // containers it names.
            containers.forEach { (name, state) -> Files.writeString(sample.resolve(".state/containers/$name"), state) }
            return cli.listServices().map { it.status }
        }
        assertEquals(listOf("running", "running", "running", "running"), states())
        // storefront has one exited container beside a running one, giving partial. The
        // capitalised Restarting still maps to restarting, dead maps to stopped, and paused stays
        // paused.
        assertEquals(listOf("partial", "restarting", "stopped", "paused"),
            states("storefront-nginx" to "exited", "checkout-php" to "Restarting", "mailpit" to "dead", "mariadb" to "paused"))
        // storefront-php is created and storefront-nginx is now paused, so the two non-running
        // states are joined as created/paused, while exited checkout-php reads stopped.
        assertEquals(listOf("created/paused", "stopped"),
            states("storefront-php" to "created", "storefront-nginx" to "paused", "checkout-php" to "exited").take(2))
        localenv(sample, "down")
        localenv(sample, "disable", "mailpit")
        // mailpit is disabled and the environment is down, so its state file saying running does
        // not make the service read running.
        Files.writeString(sample.resolve(".state/containers/mailpit"), "running")
        assertEquals(listOf("stopped", "stopped", "stopped", "stopped"), states())
    }

    @Test
    fun `settings refuse newlines and tabs, and the dialog names where each value comes from`() {
        val sample = copySample(dir.resolve("sample"))
        // HTTP_PORT overrides the value in .env, while LOCAL_ONLY exists only in .env.local,
        // giving a third kind of note.
        Files.writeString(sample.resolve(".env.local"), "HTTP_PORT=8080\nLOCAL_ONLY=1\n")
        val cli = LocalenvCli(LocalenvRoot(sample, "sample"))
        val settings = cli.settings()
        // A tab in a value is refused with IllegalArgumentException, before anything is saved.
        val error = assertThrows<IllegalArgumentException> { cli.saveSettings(settings.map { if (it.key == "APP_ENV") it.copy(value = "a\tb") else it }) }
        assertEquals("APP_ENV cannot contain newlines or tabs", error.message)
        // Collects the text of every label in the dialog, in component order.
        val notes = onEdt { LocalenvSettingsDialog(Project(sample.toString()), settings).contentPane.all<JLabel>().map { it.text } }
        // Each key's label is directly followed by its note, so the note is the label after the
        // key.
        assertEquals(listOf("Default from .env", "Local override; default is defined in .env", "Defined only in .env.local"),
            listOf("APP_ENV", "HTTP_PORT", "LOCAL_ONLY").map { notes[notes.indexOf(it) + 1] })
    }

    @Test
    fun `command search path puts the extra folders first, once each`() {
        // The three extra folders come first. The later /usr/local/bin, the empty entry and the
        // second /usr/bin are dropped, which leaves /usr/bin and /bin in their first order.
        assertEquals("/opt/homebrew/bin:/opt/homebrew/sbin:/usr/local/bin:/usr/bin:/bin",
            LocalenvCli.commandSearchPath("/usr/bin:/usr/local/bin::/bin:/usr/bin"))
        // With no PATH set, only the extra folders remain.
        assertEquals("/opt/homebrew/bin:/opt/homebrew/sbin:/usr/local/bin", LocalenvCli.commandSearchPath(null))
        // The environment pins both locale variables to C.UTF-8 beside PATH.
        assertEquals(mapOf("PATH" to "/opt/homebrew/bin:/opt/homebrew/sbin:/usr/local/bin:/x", "LANG" to "C.UTF-8", "LC_ALL" to "C.UTF-8"),
            LocalenvCli.commandEnvironment("/x"))
    }

    @Test
    fun `a failing command says what could not be done, from stderr, else stdout, else the exit code`() {
        // Each script gets its own checkout folder, named from the script's hash, so the cases do
        // not share a root.
        fun failure(script: String) = assertThrows<IllegalStateException> {
            LocalenvCli(LocalenvRoot(checkout("c${script.hashCode()}", script), "c")).listServices()
        }.message
        // stderr wins over stdout, and its trailing newline is kept in the message.
        assertEquals("Could not list services: broken\n", failure("echo out; echo broken >&2; exit 2"))
        assertEquals("Could not list services: out\n", failure("echo out; exit 3"))
        // With no output at all, the message falls back to the exit code.
        assertEquals("Could not list services: exit code 4", failure("exit 4"))

        // Shows the same message in the panel's output, with failed in the status line.
        ToolWindowOnHost(checkout("panel", "echo no docker >&2; exit 1")).use { host ->
            waitUntil("the failure") { host.panel.statusLine == "failed" }
            assertEquals("Could not list services: no docker\n", onEdt { host.panel.output.text })
        }
    }

    @Test
    fun `a failing streamed command ends with its exit code`() {
        val sample = copySample(dir.resolve("sample"))
        ToolWindowOnHost(sample).loaded().use { host ->
            Files.writeString(sample.resolve("services.conf"), "shop|checkout|Checkout API|checkout-php|||\n")
            // Ticking row 0's active box starts enable storefront as a streamed command.
            onEdt { host.panel.table.setValueAt(true, 0, 0) }
            waitUntil("the failure") { "exit code:" in host.panel.output.text }
            // The output holds the command line, a blank line, the script's output, another blank
            // line, then the exit code.
            assertEquals("enable storefront\n\nlocalenv: unknown service: storefront\n\nexit code: 1\n", onEdt { host.panel.output.text })
        }
    }
}
