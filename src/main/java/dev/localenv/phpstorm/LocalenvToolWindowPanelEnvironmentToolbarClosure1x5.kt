package dev.localenv.phpstorm

import java.awt.event.ActionEvent

internal class LocalenvToolWindowPanelEnvironmentToolbarClosure1x5(
    private val panel: LocalenvToolWindowPanel,
) : (ActionEvent) -> Unit {
    override fun invoke(event: ActionEvent) = panel.refreshActiveRepositories(event)
}
