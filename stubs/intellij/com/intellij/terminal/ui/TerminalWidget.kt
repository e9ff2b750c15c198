// Stand-in for the IntelliJ Platform (the IDE hosts this plug-in; no registry here serves it): only what the plug-in calls.
package com.intellij.terminal.ui

import javax.swing.JComponent

class TerminalWidget(val component: JComponent)
