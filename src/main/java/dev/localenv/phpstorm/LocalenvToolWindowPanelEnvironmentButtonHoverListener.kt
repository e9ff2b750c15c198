/*
 * Fills a toolbar button with the panel's hover colour while the mouse is over it, and removes the
 * fill when the mouse leaves.
 */
package dev.localenv.phpstorm

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JButton

class LocalenvToolWindowPanelEnvironmentButtonHoverListener(
    private val button: JButton,
) : MouseAdapter() {

    override fun mouseEntered(event: MouseEvent) {
        if (!button.isEnabled) return

        button.background = LocalenvToolWindowPanel.TOOLBAR_BUTTON_HOVER
        button.isOpaque = true
        button.isContentAreaFilled = true
        button.repaint()
    }

    override fun mouseExited(event: MouseEvent) {
        // This runs even for a disabled button, so a fill set before it was disabled is still
        // cleared.
        button.isContentAreaFilled = false
        button.isOpaque = false
        button.repaint()
    }
}
