// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(val project: Project?) {
    var title = ""
    private var okButtonText = "OK"

    /** The center panel, built by [init]; no window exists before [showAndGet]. */
    lateinit var contentPane: JComponent
        private set

    fun setOKButtonText(text: String) {
        okButtonText = text
    }

    protected fun init() {
        contentPane = createCenterPanel() ?: JPanel()
    }

    protected abstract fun createCenterPanel(): JComponent?

    /** Shows the dialog modally; true when it was closed with the OK button. */
    fun showAndGet(): Boolean {
        var ok = false
        val dialog = JDialog(null as Frame?, title, true)
        val okButton = JButton(okButtonText).apply { addActionListener { ok = true; dialog.dispose() } }
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
            add(okButton)
        }
        dialog.contentPane.add(contentPane, BorderLayout.CENTER)
        dialog.contentPane.add(buttons, BorderLayout.SOUTH)
        dialog.rootPane.defaultButton = okButton
        dialog.pack()
        dialog.setLocationRelativeTo(null)
        dialog.isVisible = true
        return ok
    }
}
