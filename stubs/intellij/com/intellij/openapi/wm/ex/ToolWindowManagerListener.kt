// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
    fun toolWindowShown(toolWindow: ToolWindow) = Unit

    companion object {
        @JvmField
        val TOPIC = Topic("tool window events", ToolWindowManagerListener::class.java)
    }
}
