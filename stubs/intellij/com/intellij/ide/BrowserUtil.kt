// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.ide

object BrowserUtil {
    /** Opens the URL with the command in $BROWSER, else with xdg-open. */
    @JvmStatic
    fun browse(url: String) {
        val browser = System.getenv("BROWSER")?.takeIf { it.isNotBlank() } ?: "xdg-open"
        ProcessBuilder(browser, url).inheritIO().start()
    }
}
