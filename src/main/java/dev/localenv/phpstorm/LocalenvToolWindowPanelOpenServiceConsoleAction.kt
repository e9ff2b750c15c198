/*
 * A function-valued action listener that passes each click event directly to the panel's
 * consoleSelected handler.
 */
package dev.localenv.phpstorm

import java.awt.event.ActionEvent

internal class LocalenvToolWindowPanelOpenServiceConsoleAction(
    private val panel: LocalenvToolWindowPanel,
) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) = panel.consoleSelected(event)
}
