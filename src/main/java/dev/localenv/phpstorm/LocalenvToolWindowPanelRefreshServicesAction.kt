/*
 * A function-valued action listener that forwards each click event to the panel's refresh handler.
 */
package dev.localenv.phpstorm

import java.awt.event.ActionEvent

internal class LocalenvToolWindowPanelRefreshServicesAction(
    private val panel: LocalenvToolWindowPanel,
) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) = panel.refresh(event)
}
