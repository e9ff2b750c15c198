// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.execution.ui

import com.intellij.execution.process.OSProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import javax.swing.JComponent
import javax.swing.SwingUtilities

class ConsoleView : Disposable {
    private val text = JBTextArea().apply { isEditable = false }
    val component: JComponent = JBScrollPane(text)

    /**
     * The platform's print also takes a content type.
     */
    fun print(output: String) = SwingUtilities.invokeLater {
        text.append(output)
        text.caretPosition = text.document.length
    }

    fun attachToProcess(processHandler: OSProcessHandler) {
        processHandler.outputListeners += ::print
    }

    override fun dispose() = Unit // the stand-in holds no editor to release
}
