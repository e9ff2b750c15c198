// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.ui.content

import javax.swing.JComponent
import javax.swing.JPanel

class Content(val component: JComponent, val displayName: String)

class ContentManager {
    val contents = mutableListOf<Content>()

    fun addContent(content: Content) {
        contents += content
    }
}

class ContentFactory {
    fun createContent(component: JComponent?, displayName: String?, isLockable: Boolean): Content =
        Content(component ?: JPanel(), displayName.orEmpty())

    companion object {
        @JvmStatic
        fun getInstance() = ContentFactory()
    }
}
