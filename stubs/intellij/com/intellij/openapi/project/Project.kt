// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.util.messages.MessageBus

class Project(val basePath: String?) : Disposable {
    val messageBus = MessageBus()

    override fun dispose() = Unit
}
