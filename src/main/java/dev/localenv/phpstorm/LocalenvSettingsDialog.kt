/*
 * Shows a scrollable form with one editable row per environment setting and returns the edited
 * values. The constructor's init() has DialogWrapper build the form through createCenterPanel.
 * That method also records each input in fields, keyed by setting key. After the dialog closes,
 * updatedSettings reads those inputs back into copies of the original settings, so it depends on
 * the panel having been built first.
 */
package dev.localenv.phpstorm

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

internal class LocalenvSettingsDialog(
    project: Project,
    private val settings: List<LocalenvSetting>,
) : DialogWrapper(project) {
    /**
     * Inputs by setting key, in insertion order; a repeated key keeps only the last field, so
     * updatedSettings would give every setting with that key the same text.
     */
    private val fields = linkedMapOf<String, JTextField>()

    init {
        title = "Environment Settings"
        setOKButtonText("Save")
        // Must come after the title and button setup; DialogWrapper.init() is what calls
        // createCenterPanel and so fills fields.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val form = JPanel(GridBagLayout()).apply {
            border = JBUI.Borders.empty(8)
        }
        // Next free grid row: the intro label takes row 0, then each setting uses two rows, e.g.
        // the first on rows 1 and 2, the second on 3 and 4.
        var row = 0
        form.add(
            JBLabel("Values are read from .env and .env.local. Save writes only local overrides."),
            GridBagConstraints().apply {
                gridx = 0
                gridy = row++
                gridwidth = 2
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
                anchor = GridBagConstraints.WEST
                insets = Insets(0, 0, JBUI.scale(14), 0)
            },
        )

        for (setting in settings) {
            // Secret values get a masked field, but the value is still set and read back through
            // text.
            val field = if (setting.secret) JBPasswordField() else JBTextField()
            field.text = setting.value
            field.toolTipText = settingSource(setting)
            fields[setting.key] = field

            val label = JBLabel(setting.key).apply {
                toolTipText = settingSource(setting)
            }
            form.add(label, GridBagConstraints().apply {
                gridx = 0
                gridy = row
                anchor = GridBagConstraints.WEST
                insets = Insets(JBUI.scale(3), 0, JBUI.scale(3), JBUI.scale(12))
            })
            form.add(field, GridBagConstraints().apply {
                gridx = 1
                gridy = row++
                weightx = 1.0
                fill = GridBagConstraints.HORIZONTAL
                insets = Insets(JBUI.scale(3), 0, JBUI.scale(3), 0)
            })
            // Hint under the field in column 1, with the same wording as the tooltips.
            form.add(
                JBLabel(settingSource(setting)).apply {
                    foreground = JBUI.CurrentTheme.ContextHelp.FOREGROUND
                },
                GridBagConstraints().apply {
                    gridx = 1
                    gridy = row++
                    weightx = 1.0
                    fill = GridBagConstraints.HORIZONTAL
                    anchor = GridBagConstraints.WEST
                    insets = Insets(0, 0, JBUI.scale(7), 0)
                },
            )
        }

        // An empty filler in the last row absorbs extra vertical space (weighty 1.0), keeping the
        // setting rows packed at the top.
        form.add(JPanel(), GridBagConstraints().apply {
            gridx = 0
            gridy = row
            gridwidth = 2
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        })

        return JBScrollPane(form).apply {
            preferredSize = Dimension(JBUI.scale(760), JBUI.scale(560))
            border = JBUI.Borders.empty()
        }
    }

    /**
     * Only value is replaced; key, defaultValue, overridden and secret are copied as they were, so
     * an edited value from .env still reports overridden as false here.
     */
    fun updatedSettings(): List<LocalenvSetting> = settings.map { setting ->
        setting.copy(value = fields.getValue(setting.key).text)
    }

    /**
     * overridden with a default means both files define the key; overridden without one means only
     * .env.local does; otherwise the value comes from .env.
     */
    private fun settingSource(setting: LocalenvSetting): String = when {
        setting.overridden && setting.defaultValue != null -> "Local override; default is defined in .env"
        setting.overridden -> "Defined only in .env.local"
        else -> "Default from .env"
    }
}
