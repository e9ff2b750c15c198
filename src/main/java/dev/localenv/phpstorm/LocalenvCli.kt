/*
 * Runs an external script (the root's script) and git inside the root directory, and turns the
 * script's JSON output into service, route and setting objects. Every command goes through
 * runCommand, which starts a process with an extended PATH and a fixed C.UTF-8 locale, reads
 * stdout and stderr on two threads, optionally writes stdin, and returns the exit code with both
 * texts. Query methods throw IllegalStateException through requireSuccess when the command fails.
 * Action methods return the CommandResult for the caller to check. listServices makes three script
 * calls in a row: list, status and domains.
 */
package dev.localenv.phpstorm

import com.google.gson.JsonParser
import java.io.InputStream
import java.util.Base64
import kotlin.concurrent.thread

class LocalenvCli(private val root: LocalenvRoot) {
    fun listServices(): List<LocalenvService> {
        // Only the list call must succeed. A failed status or domains call leaves an active
        // service as "stopped" and its url as null.
        val result = run("list", "--json")
        result.requireSuccess("list services")
        // This local root is the parsed JSON and hides the constructor property for the rest of
        // the method.
        val root = JsonParser.parseString(result.stdout).asJsonObject
        val statuses = serviceStatuses()
        val urls = serviceUrls()
        return root.getAsJsonArray("services").map { element ->
            val service = element.asJsonObject
            val name = service["name"].asString
            val active = service["active"].asBoolean
            val composeServices = service.getAsJsonArray("composeServices").map { it.asString }
            LocalenvService(
                group = service["group"].asString,
                name = name,
                displayName = service["displayName"].asString,
                active = active,
                composeServices = composeServices,
                status = serviceStatus(active, composeServices, statuses),
                url = urls[name]
            )
        }
    }

    fun domains(): List<LocalenvRoute> {
        val result = run("domains", "--json")
        result.requireSuccess("load domains")
        val root = JsonParser.parseString(result.stdout).asJsonObject
        return root.getAsJsonArray("routes").map { element ->
            val route = element.asJsonObject
            LocalenvRoute(
                group = route["group"].asString,
                service = route["service"].asString,
                url = route["url"].asString,
                upstream = route["upstream"].asString,
                preset = route["preset"].asString
            )
        }
    }

    fun status(service: String? = null): String {
        // A blank name is treated like null, so "  " asks for the whole environment.
        val result = if (service.isNullOrBlank()) {
            run("status", "--json")
        } else {
            run("status", service, "--json")
        }
        result.requireSuccess("load status")
        return JsonPrettyPrinter.pretty(result.stdout)
    }

    fun enable(service: String): CommandResult = run("enable", service)

    fun disable(service: String): CommandResult = run("disable", service)

    fun restart(service: String): CommandResult = run("restart", service)

    fun restartEnvironment(): CommandResult = run("restart")

    fun stopEnvironment(): CommandResult = run("down")

    fun refreshImages(): CommandResult = run("refresh-images")

    fun refreshActiveRepositories(): CommandResult = run("refresh-active-repos")

    fun runStreaming(vararg args: String, onOutput: (String) -> Unit): CommandResult =
        runWithInput(null, args.toList(), onOutput)

    /**
     * Counts the upstream commits missing from HEAD, so "3\n" gives 3. Returns null if the fetch
     * or rev-list fails, or if the output is not an integer.
     */
    fun remoteUpdatesCount(): Int? {
        val fetch = git("fetch", "--quiet")
        if (!fetch.isSuccess) return null
        val result = git("rev-list", "--count", "HEAD..@{upstream}")
        return if (result.isSuccess) result.stdout.trim().toIntOrNull() else null
    }

    /**
     * With --ff-only, the pull fails instead of merging when the branches have diverged.
     */
    fun pullUpdates(onOutput: (String) -> Unit): CommandResult =
        runCommand(gitCommand("pull", "--ff-only"), null, onOutput)

    private fun git(vararg args: String): CommandResult = runCommand(gitCommand(*args), null, null)

    private fun gitCommand(vararg args: String): List<String> =
        listOf("git", "-C", root.path.toString()) + args

    fun settings(): List<LocalenvSetting> {
        val result = run("settings", "--json")
        result.requireSuccess("load environment settings")
        val root = JsonParser.parseString(result.stdout).asJsonObject
        return root.getAsJsonArray("settings").map { element ->
            val setting = element.asJsonObject
            // A missing defaultValue and a JSON null both become null.
            val defaultValue = setting["defaultValue"]
            LocalenvSetting(
                key = setting["key"].asString,
                value = setting["value"].asString,
                defaultValue = defaultValue?.takeUnless { it.isJsonNull }?.asString,
                overridden = setting["overridden"].asBoolean,
                secret = setting["secret"].asBoolean
            )
        }
    }

    /**
     * Each setting becomes a key=Base64(UTF-8 value) line, and the last line ends with a newline.
     * Key FOO with value ab gives "FOO=YWI=\n". A value containing a newline, carriage return or
     * tab makes require throw IllegalArgumentException before the script starts. Keys are not
     * checked.
     */
    fun saveSettings(settings: List<LocalenvSetting>): CommandResult {
        val encoder = Base64.getEncoder()
        val input = settings.joinToString(separator = "\n", postfix = "\n") { setting ->
            require(!setting.value.any { it == '\n' || it == '\r' || it == '\t' }) {
                "${setting.key} cannot contain newlines or tabs"
            }
            val encodedValue = encoder.encodeToString(setting.value.toByteArray(Charsets.UTF_8))
            "${setting.key}=$encodedValue"
        }
        val result = runWithInput(input, "settings", "save", "--base64")
        result.requireSuccess("save environment settings")
        return result
    }

    /**
     * Maps each compose service name to its lowercased state. If a name appears more than once,
     * the last entry wins. A failed command gives an empty map.
     */
    private fun serviceStatuses(): Map<String, String> {
        val result = run("status", "--json")
        if (!result.isSuccess) return emptyMap()
        val root = JsonParser.parseString(result.stdout).asJsonObject
        return root.getAsJsonArray("containers")
            .map { it.asJsonObject }
            .associate { it["Service"].asString to it["State"].asString.lowercase() }
    }

    private fun serviceStatus(active: Boolean, composeServices: List<String>, statuses: Map<String, String>): String {
        if (!active) return "stopped"
        val serviceStates = composeServices.mapNotNull { statuses[it] }.toSet()
        if (serviceStates.isEmpty()) return "stopped"
        // The order of these checks matters, because restarting outranks running. {running,
        // exited} gives "partial", {exited, dead} gives "stopped", {paused} gives "paused", and
        // {paused, created} gives "created/paused".
        return when {
            "restarting" in serviceStates -> "restarting"
            "running" in serviceStates && serviceStates.size == 1 -> "running"
            "running" in serviceStates -> "partial"
            serviceStates.all { it == "exited" || it == "dead" } -> "stopped"
            serviceStates.size == 1 -> serviceStates.single()
            else -> serviceStates.sorted().joinToString("/")
        }
    }

    private fun serviceUrls(): Map<String, String> {
        return try {
            // A service with several routes takes the URL of its first route. Any error, including
            // the one requireSuccess throws inside domains, gives an empty map.
            domains().groupBy { it.service }.mapValues { (_, routes) -> routes.first().url }
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    fun run(vararg args: String): CommandResult = runWithInput(null, *args)

    private fun runWithInput(input: String?, vararg args: String): CommandResult =
        runWithInput(input, args.toList(), null)

    private fun runWithInput(input: String?, args: List<String>, onOutput: ((String) -> Unit)?): CommandResult {
        val command = listOf(root.script.toString()) + args
        return runCommand(command, input, onOutput)
    }

    private fun runCommand(command: List<String>, input: String?, onOutput: ((String) -> Unit)?): CommandResult {
        val process = ProcessBuilder(command)
            .directory(root.path.toFile())
            .apply { environment().putAll(commandEnvironment(environment()["PATH"])) }
            .start()

        val stdout = StringBuilder()
        val stderr = StringBuilder()
        // Both pipes are drained while the child runs so that neither buffer fills and blocks it.
        // onOutput can be called from both threads, so stdout and stderr chunks may interleave.
        val stdoutReader = thread(name = "localenv-stdout") {
            process.inputStream.readProcessOutput(stdout, onOutput)
        }
        val stderrReader = thread(name = "localenv-stderr") {
            process.errorStream.readProcessOutput(stderr, onOutput)
        }

        // stdin is closed even when there is no input, so the child sees end of input.
        process.outputStream.use { stream ->
            if (input != null) {
                stream.write(input.toByteArray(Charsets.UTF_8))
            }
        }

        val exitCode = process.waitFor()
        // Joining the readers after waitFor makes sure both builders hold all the output before
        // they are read.
        stdoutReader.join()
        stderrReader.join()
        return CommandResult(exitCode, stdout.toString(), stderr.toString())
    }

    /**
     * Chunks have arbitrary sizes and are not split on lines. A chunk can even end in the middle
     * of a line.
     */
    private fun InputStream.readProcessOutput(buffer: StringBuilder, onOutput: ((String) -> Unit)?) {
        val reader = reader(Charsets.UTF_8)
        val chars = CharArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = reader.read(chars)
            if (read < 0) break
            val chunk = String(chars, 0, read)
            buffer.append(chunk)
            onOutput?.invoke(chunk)
        }
    }

    private fun CommandResult.requireSuccess(action: String) {
        if (isSuccess) return
        // The error message uses stderr first, then stdout, then the exit code when both are
        // blank.
        val details = stderr.ifBlank { stdout.ifBlank { "exit code $exitCode" } }
        throw IllegalStateException("Could not $action: $details")
    }

    companion object {
        private val extraPaths = listOf(
            "/opt/homebrew/bin",
            "/opt/homebrew/sbin",
            "/usr/local/bin"
        )

        /**
         * The extra directories come first, and repeated entries keep their first position.
         * "/usr/bin:/usr/local/bin" becomes
         * "/opt/homebrew/bin:/opt/homebrew/sbin:/usr/local/bin:/usr/bin". A null or empty PATH
         * gives just the three extra directories.
         */
        fun commandSearchPath(currentPath: String? = System.getenv("PATH")): String {
            val paths = currentPath.orEmpty().split(":").filter { it.isNotBlank() }
            return (extraPaths + paths).distinct().joinToString(":")
        }

        /**
         * Both locale variables are forced to C.UTF-8 for every command.
         */
        fun commandEnvironment(currentPath: String? = System.getenv("PATH")): Map<String, String> =
            mapOf(
                "PATH" to commandSearchPath(currentPath),
                "LANG" to COMMAND_LOCALE,
                "LC_ALL" to COMMAND_LOCALE
            )

        private const val COMMAND_LOCALE = "C.UTF-8"
    }
}
