/*
 * A function-valued action listener that hands each click event to the panel's logsSelected
 * handler unchanged.
 */
package dev.localenv.phpstorm

import java.awt.event.ActionEvent

internal class LocalenvToolWindowPanelFollowServiceLogsAction(
    private val panel: LocalenvToolWindowPanel,
) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) = panel.logsSelected(event)
}
