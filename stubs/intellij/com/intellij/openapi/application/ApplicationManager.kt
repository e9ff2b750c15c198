// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.openapi.application

import javax.swing.SwingUtilities

class Application {
    val isDispatchThread: Boolean get() = SwingUtilities.isEventDispatchThread()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}
