// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField

open class JBLabel(text: String = "") : JLabel(text)

open class JBTextField : JTextField()

open class JBPasswordField : JPasswordField()

open class JBTextArea : JTextArea()

open class JBScrollPane(view: Component) : JScrollPane(view)
