package dev.localenv.phpstorm

import java.awt.event.ActionEvent

internal class LocalenvToolWindowPanelServicePopupMenuClosure1x5(
    private val panel: LocalenvToolWindowPanel,
) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) = panel.refresh(event)
}
