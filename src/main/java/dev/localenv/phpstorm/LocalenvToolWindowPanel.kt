/*
 * Builds a tool-window panel that lists localenv services in a filterable table and runs localenv
 * commands against them, with results shown in a tabbed detail area. Each command goes through
 * runBackground, which marks the panel busy and disables actions. The work then calls the CLI off
 * the UI thread and hands results back through ui or statusOutput, ending with setBusy(false) and,
 * for most commands, refresh. The table model keeps all six columns while the view hides three, so
 * the selection helpers convert view rows to model rows before reading ids, names and URLs. Detail
 * tabs keep Status first, closable log and console tabs next, and action-button tabs last, with
 * isUpdatingDetailTabs guarding the tab changes the code makes itself.
 */
package dev.localenv.phpstorm

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.filters.TextConsoleBuilderFactory
import com.intellij.execution.process.OSProcessHandler
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBUI
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner
import org.jetbrains.plugins.terminal.ShellStartupOptions
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JToolBar
import javax.swing.ListSelectionModel
import javax.swing.RowFilter
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableRowSorter

/**
 * With a null root the panel still builds its layout but shows guidance and keeps actions
 * disabled; cli is derived from root, so both are null together.
 */
class LocalenvToolWindowPanel(
    private val project: Project,
    private val root: LocalenvRoot?,
) : JPanel(BorderLayout()) {
    private val cli = root?.let(::LocalenvCli)
    private val statusLabel = JBLabel()
    /**
     * Shared Status text area: streaming commands replace its text with a header, append chunks,
     * then append the exit code, so it shows one command's output at a time.
     */
    internal val output = JBTextArea().apply {
        isEditable = false
        lineWrap = false
    }
    /**
     * Status stays at index 0 because every later tab is inserted after it, which is why callers
     * select index 0 to show output.
     */
    private val detailTabs = JTabbedPane().apply {
        addTab("Status", JBScrollPane(output))
        addChangeListener { handleDetailTabChange() }
    }
    /**
     * Filled by environmentButton so setActionsEnabled can switch the whole toolbar at once.
     */
    private val environmentButtons = ArrayList<JButton>()
    /**
     * Header button of the update tab; null while that tab is hidden, and updateEnvironment
     * ignores calls unless it exists and is enabled.
     */
    private var updateTabButton: JButton? = null
    /**
     * Set with compareAndSet in checkForUpdates so only one remote check runs at a time.
     */
    private val updateCheckInProgress = AtomicBoolean(false)
    /**
     * Log process handlers keyed by logs:<service id>; a second request for a still-running stream
     * reselects its tab instead of starting another process.
     */
    private val processTabs = LinkedHashMap<String, OSProcessHandler>()
    /**
     * Cleanup callbacks keyed by tab title; closeTab runs and removes one before removing its tab,
     * which destroys the process or disposes the terminal.
     */
    private val tabCloseActions = LinkedHashMap<String, () -> Unit>()
    /**
     * Title of the last ordinary tab selected, restored when an action-button tab becomes
     * selected; a title survives index shifts when tabs come and go.
     */
    private var previousDetailTabTitle = "Status"
    /**
     * True while the code itself adds, removes or reselects detail tabs, so handleDetailTabChange
     * ignores those events instead of firing tab actions.
     */
    private var isUpdatingDetailTabs = false

    /**
     * Holds all six columns even though the view hides three. Rows added by refresh go through
     * addRow, not setValueAt, so reloading never triggers enable or disable commands.
     */
    private val model = object : DefaultTableModel(arrayOf("", "Service", "Status", "Service ID", "Group", "Url"), 0) {
        override fun isCellEditable(row: Int, column: Int): Boolean = column == ACTIVE_COLUMN && root != null

        // Reporting Boolean for column 0 makes JTable render and edit it as a checkbox.
        override fun getColumnClass(columnIndex: Int): Class<*> = if (columnIndex == ACTIVE_COLUMN) Boolean::class.javaObjectType else String::class.java

        // Called by the checkbox editor. Example: unchecking an active row passes false while the
        // current value is true, so the cell becomes false and toggleService runs disable for that
        // row's service id; the following refresh reloads the real state.
        override fun setValueAt(aValue: Any?, row: Int, column: Int) {
            if (column != ACTIVE_COLUMN) {
                super.setValueAt(aValue, row, column)
                return
            }

            // Non-Boolean values and clicks that leave the state unchanged return without running
            // any command.
            val requested = aValue as? Boolean ?: return
            val current = getValueAt(row, ACTIVE_COLUMN) as? Boolean ?: false
            if (requested == current) {
                return
            }

            // The command uses the hidden service id, not the display name shown in the row.
            val service = getValueAt(row, SERVICE_ID_COLUMN) as? String ?: return
            super.setValueAt(requested, row, column)
            toggleService(service, requested)
        }
    }
    /**
     * Filters rows by group, which is why view row indexes differ from model indexes and must be
     * converted.
     */
    private val sorter = TableRowSorter(model)
    /**
     * Component name of the selected group tab; null stands for the All tab.
     */
    private var selectedGroup: String? = null
    /**
     * Suppresses the tab listener while updateGroupTabs rebuilds the tabs, whose removals and
     * additions would otherwise overwrite selectedGroup.
     */
    private var isUpdatingGroupTabs = false
    /**
     * Each tab carries an empty zero-size panel named after its group; only the tab strip is
     * visible, and the component name maps a tab back to its group.
     */
    private val groupTabs = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT).apply {
        preferredSize = Dimension(0, JBUI.scale(34))
        border = JBUI.Borders.empty()
        addChangeListener {
            if (!isUpdatingGroupTabs) {
                selectedGroup = selectedComponent?.name
                applyGroupFilter()
            }
        }
    }
    private val servicesTable = JTable(model).apply {
        rowSorter = sorter
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        rowHeight = JBUI.scale(24)
        tableHeader.reorderingAllowed = false
        columnModel.getColumn(ACTIVE_COLUMN).apply {
            minWidth = JBUI.scale(34)
            maxWidth = JBUI.scale(34)
            preferredWidth = JBUI.scale(34)
            resizable = false
        }
        columnModel.getColumn(DISPLAY_NAME_COLUMN).preferredWidth = JBUI.scale(260)
        columnModel.getColumn(STATUS_COLUMN).preferredWidth = JBUI.scale(110)
        // Removes the id, group and URL columns from the view only, highest index first so the
        // remaining view indexes still match the constants; the model keeps their data.
        removeColumn(columnModel.getColumn(URL_COLUMN))
        removeColumn(columnModel.getColumn(GROUP_COLUMN))
        removeColumn(columnModel.getColumn(SERVICE_ID_COLUMN))
        // Both press and release are handled because platforms differ on which one is the popup
        // trigger; showServicePopup ignores the other.
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) = showServicePopup(event)

            override fun mouseReleased(event: MouseEvent) = showServicePopup(event)
        })
    }

    init {
        border = JBUI.Borders.empty(8)
        // Added right after Status and before any closable tab, so addClosableTab has its
        // insertion point from the start.
        addProjectConsoleButtonTab()

        val leftPanel = JPanel(BorderLayout()).apply {
            add(groupTabs, BorderLayout.NORTH)
            add(JPanel(BorderLayout()).apply {
                add(environmentToolbar(), BorderLayout.WEST)
                add(JBScrollPane(servicesTable), BorderLayout.CENTER)
            }, BorderLayout.CENTER)
        }

        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, detailTabs).apply {
            // Extra width goes 42 percent to the service list and the rest to the detail tabs.
            resizeWeight = 0.42
            border = JBUI.Borders.empty()
        }

        add(split, BorderLayout.CENTER)
        add(statusLabel, BorderLayout.SOUTH)

        // Without a root the panel shows guidance and stays disabled; otherwise it loads services
        // and starts the update check immediately.
        if (root == null || cli == null) {
            setBusy(false, "localenv root not found")
            output.text = "Open the localenv repository, a project nested inside it, or a folder containing localenv checkouts."
            setActionsEnabled(false)
        } else {
            setBusy(false, "root: ${root.path}")
            refresh()
            checkForUpdates()
        }
    }

    /**
     * Narrow vertical toolbar beside the table; all five buttons go through environmentButton, so
     * they join environmentButtons and start disabled without a root.
     */
    private fun environmentToolbar(): JToolBar {
        return JToolBar(SwingConstants.VERTICAL).apply {
            isFloatable = false
            isRollover = true
            isOpaque = false
            border = JBUI.Borders.empty(0, 0, 0, 4)
            minimumSize = Dimension(JBUI.scale(30), 0)
            preferredSize = Dimension(JBUI.scale(30), 0)

            add(environmentButton("Restart Environment", AllIcons.Actions.Restart, LocalenvToolWindowPanelRestartEnvironmentAction(this@LocalenvToolWindowPanel)))
            add(environmentButton("Stop Environment", AllIcons.Actions.Suspend, LocalenvToolWindowPanelStopEnvironmentAction(this@LocalenvToolWindowPanel)))
            addSeparator(Dimension(0, JBUI.scale(6)))
            add(environmentButton("Environment Settings", AllIcons.General.Settings, LocalenvToolWindowPanelEnvironmentSettingsAction(this@LocalenvToolWindowPanel)))
            add(environmentButton("Refresh Images", AllIcons.Actions.Download, LocalenvToolWindowPanelRefreshImagesAction(this@LocalenvToolWindowPanel)))
            add(environmentButton("Refresh Active Repositories", AllIcons.Vcs.Update_20x20, LocalenvToolWindowPanelRefreshActiveRepositoriesAction(this@LocalenvToolWindowPanel)))
        }
    }

    /**
     * Flat fixed-size icon button; the scaled size is copied into a plain Dimension used for all
     * three size hints, and hover painting comes from the hover listener.
     */
    private fun environmentButton(name: String, icon: Icon, action: (ActionEvent) -> Unit): JButton {
        return JButton(icon).apply {
            toolTipText = name
            isFocusable = false
            isEnabled = root != null
            isOpaque = false
            isBorderPainted = false
            isContentAreaFilled = false
            margin = Insets(0, 0, 0, 0)
            border = JBUI.Borders.empty()
            addActionListener(action)
            addMouseListener(LocalenvToolWindowPanelEnvironmentButtonHoverListener(this))
            val buttonSize = JBUI.size(30, 28).let { Dimension(it.width, it.height) }
            minimumSize = buttonSize
            preferredSize = buttonSize
            maximumSize = buttonSize
            environmentButtons.add(this)
        }
    }

    /**
     * Built anew for each popup, so the browser item's URL and enabled state match the row
     * selected just before showing.
     */
    private fun servicePopupMenu(): JPopupMenu {
        return JPopupMenu().apply {
            add(menuItem("Show Service Status", AllIcons.General.Information, LocalenvToolWindowPanelShowServiceStatusAction(this@LocalenvToolWindowPanel)))
            add(menuItem("Restart Service", AllIcons.Actions.Restart, LocalenvToolWindowPanelRestartServiceAction(this@LocalenvToolWindowPanel)))
            addSeparator()
            add(menuItem("Follow Service Logs", AllIcons.Toolwindows.ToolWindowMessages, LocalenvToolWindowPanelFollowServiceLogsAction(this@LocalenvToolWindowPanel)))
            add(menuItem("Open Service Console", AllIcons.Toolwindows.ToolWindowRun, LocalenvToolWindowPanelOpenServiceConsoleAction(this@LocalenvToolWindowPanel)))
            add(openInBrowserMenuItem())
            addSeparator()
            add(menuItem("Refresh Services", AllIcons.Actions.Refresh, LocalenvToolWindowPanelRefreshServicesAction(this@LocalenvToolWindowPanel)))
        }
    }

    private fun menuItem(label: String, icon: Icon, action: (ActionEvent) -> Unit): JMenuItem {
        return JMenuItem(label, icon).apply {
            addActionListener(action)
            isEnabled = root != null
        }
    }

    /**
     * Captures the selected row's URL when the menu is built; the item is enabled only with a
     * root, an active service and a non-blank URL.
     */
    private fun openInBrowserMenuItem(): JMenuItem {
        val url = selectedServiceUrl()
        return JMenuItem("Open Service in Browser", AllIcons.Actions.MenuOpen).apply {
            isEnabled = root != null && selectedServiceActive() && !url.isNullOrBlank()
            addActionListener {
                if (!url.isNullOrBlank()) {
                    BrowserUtil.browse(url)
                }
            }
        }
    }

    /**
     * Reloads services in the background and rebuilds the table on the UI thread. Clearing and
     * re-adding rows resets every checkbox to the CLI's state, and the group tabs are rebuilt from
     * the distinct groups. Returns at once when there is no cli.
     */
    fun refresh(event: ActionEvent? = null) {
        if (cli == null) return
        runBackground("Refreshing localenv services") {
            val services = cliOrThrow().listServices()
            ui {
                model.rowCount = 0
                services.forEach { service ->
                    model.addRow(arrayOf<Any>(service.active, service.displayName, service.status, service.name, service.group, service.url ?: ""))
                }
                updateGroupTabs(services.map { it.group }.distinct())
                setBusy(false, "loaded ${services.size} services")
            }
        }
    }

    /**
     * Example: previous group backend, new groups frontend and backend give tabs All, Backend,
     * Frontend, and the loop reselects the tab named backend. If backend disappeared, selection
     * falls back to index 0, the All tab.
     */
    private fun updateGroupTabs(groups: List<String>) {
        val previousGroup = selectedGroup
        isUpdatingGroupTabs = true
        groupTabs.removeAll()
        groupTabs.addTab("All", groupTabComponent(null))
        groups
            .sortedBy(::groupTitle)
            .forEach { group -> groupTabs.addTab(groupTitle(group), groupTabComponent(group)) }

        // Matching on the component name rather than the title lets a null previous group select
        // All, whose component name is null.
        val selectedIndex = (0 until groupTabs.tabCount).firstOrNull { index ->
            groupTabs.getComponentAt(index).name == previousGroup
        } ?: 0
        groupTabs.selectedIndex = selectedIndex
        // Read back from the tab, so selectedGroup becomes null whenever the All tab ends up
        // selected.
        selectedGroup = groupTabs.selectedComponent?.name
        isUpdatingGroupTabs = false
        applyGroupFilter()
    }

    private fun groupTabComponent(group: String?): Component {
        return JPanel().apply {
            name = group
            preferredSize = Dimension(0, 0)
        }
    }

    /**
     * Turns dashes and underscores into spaces and capitalises each word: back-end_api becomes
     * Back End Api. Empty parts are dropped, so a blank group or one made only of separators
     * becomes Other. Also used as the sort key for the tabs.
     */
    private fun groupTitle(group: String): String {
        return group
            .replace('-', ' ')
            .replace('_', ' ')
            .split(' ')
            .filter { it.isNotBlank() }
            .joinToString(" ") { part -> part.replaceFirstChar { character -> character.titlecase() } }
            .ifBlank { "Other" }
    }

    /**
     * A null or blank group removes the filter so every row shows. Otherwise the group is
     * regex-escaped and anchored, so group a.b matches only a.b, not axb or a.bc. Selection is
     * cleared because the selected row may now be hidden.
     */
    private fun applyGroupFilter() {
        sorter.rowFilter = selectedGroup?.takeIf { it.isNotBlank() }?.let { group ->
            RowFilter.regexFilter("^${Regex.escape(group)}$", GROUP_COLUMN)
        }
        servicesTable.clearSelection()
    }

    /**
     * The service is read on the calling thread before the task starts; with no row selected it is
     * null and the environment-wide status is loaded.
     */
    internal fun statusSelected(event: ActionEvent? = null) {
        val service = selectedService()
        runBackground("Loading localenv status") {
            val result = cliOrThrow().status(service)
            ui {
                output.text = result
                detailTabs.selectedIndex = 0
                setBusy(false, if (service == null) "loaded environment status" else "loaded status for $service")
            }
        }
    }

    /**
     * The three environment actions differ only in progress title, label and CLI argument; each
     * streams output and reloads services afterwards.
     */
    internal fun restartEnvironment(event: ActionEvent? = null) {
        runEnvironmentCommand("Restarting localenv environment", "restart environment", "restart")
    }

    internal fun stopEnvironment(event: ActionEvent? = null) {
        runEnvironmentCommand("Stopping localenv environment", "stop environment", "down")
    }

    internal fun refreshImages(event: ActionEvent? = null) {
        runEnvironmentCommand("Refreshing localenv images", "refresh images", "refresh-images")
    }

    /**
     * Refuses to run while any unsaved document lies under the localenv root, listing those paths
     * in Status instead. Path.startsWith compares whole components: with root /work/localenv,
     * /work/localenv/app/a.php blocks the refresh but /work/localenv2/b.php does not.
     */
    internal fun refreshActiveRepositories(event: ActionEvent? = null) {
        val localenvRoot = root ?: return
        // Documents without a backing file are dropped by mapNotNull; the remaining paths are
        // sorted for a stable listing.
        val unsavedFiles = FileDocumentManager.getInstance()
            .unsavedDocuments
            .mapNotNull(FileDocumentManager.getInstance()::getFile)
            .filter { file -> Path.of(file.path).startsWith(localenvRoot.path) }
            .map { file -> file.path }
            .sorted()

        if (unsavedFiles.isNotEmpty()) {
            // statusOutput writes immediately when called on the UI thread, as button handlers
            // are.
            statusOutput {
                output.text = buildString {
                    append("Cannot refresh active repositories while these files have unsaved changes:\n\n")
                    unsavedFiles.forEach { path -> append("  $path\n") }
                    append("\nSave or discard the changes, then try again.\n")
                }
                detailTabs.selectedIndex = 0
                setBusy(false, "refresh blocked by unsaved files")
            }
            return
        }

        runEnvironmentCommand("Refreshing active localenv repositories", "refresh active repositories", "refresh-active-repos")
    }

    /**
     * Loads settings in the background, then re-enables the panel and shows the modal dialog on
     * the UI thread; only OK leads to saving, which runs a second background task.
     */
    internal fun environmentSettings(event: ActionEvent? = null) {
        runBackground("Loading environment settings") {
            val settings = cliOrThrow().settings()
            ui {
                setBusy(false, "loaded ${settings.size} environment settings")
                val dialog = LocalenvSettingsDialog(project, settings)
                if (dialog.showAndGet()) {
                    saveEnvironmentSettings(dialog.updatedSettings())
                }
            }
        }
    }

    /**
     * Shows the save's exit code and output in Status, then reloads the service list.
     */
    private fun saveEnvironmentSettings(settings: List<LocalenvSetting>) {
        runBackground("Saving environment settings") {
            val result = cliOrThrow().saveSettings(settings)
            ui {
                output.text = commandOutput("save environment settings", result)
                detailTabs.selectedIndex = 0
                setBusy(false, "saved environment settings")
                refresh()
            }
        }
    }

    /**
     * Called from the model's setValueAt after the checkbox already shows the requested state; the
     * command's refresh later replaces it with what the CLI reports.
     */
    private fun toggleService(service: String, active: Boolean) {
        if (active) {
            runServiceCommand("enable", service, "enable", service)
        } else {
            runServiceCommand("disable", service, "disable", service)
        }
    }

    /**
     * With no row selected this only writes a hint to Status.
     */
    internal fun restartSelected(event: ActionEvent? = null) {
        val service = selectedServiceOrShow() ?: return
        runServiceCommand("restart", service, "restart", service)
    }

    /**
     * The process key uses the service id while the tab title uses the display name, falling back
     * to the id.
     */
    internal fun logsSelected(event: ActionEvent? = null) {
        val service = selectedServiceOrShow() ?: return
        val serviceName = selectedServiceDisplayName() ?: service
        openProcessTab("logs:$service", "Logs: $serviceName", "logs", service)
    }

    /**
     * Terminal tabs are reused by title alone, so a second request for the same service only
     * reselects its tab.
     */
    internal fun consoleSelected(event: ActionEvent? = null) {
        val service = selectedServiceOrShow() ?: return
        val serviceName = selectedServiceDisplayName() ?: service
        openLocalenvTerminalTab("Console: $serviceName", "console", service)
    }

    /**
     * Reuses the tab only if it exists and its process still runs; a tab whose process ended is
     * closed, which runs its cleanup, and replaced by a fresh run. The command is the localenv
     * script plus the arguments, run in the root with the console's parent environment and
     * LocalenvCli.commandEnvironment.
     */
    private fun openProcessTab(key: String, title: String, vararg commandArgs: String) {
        val existingIndex = detailTabs.indexOfTab(title)
        val existingHandler = processTabs[key]
        if (existingIndex >= 0 && existingHandler != null && !existingHandler.isProcessTerminated) {
            detailTabs.selectedIndex = existingIndex
            return
        }

        if (existingIndex >= 0) {
            closeTab(title)
        }

        val localenvRoot = root ?: return
        val commandLine = GeneralCommandLine(listOf(localenvRoot.script.toString()) + commandArgs)
            .withWorkDirectory(localenvRoot.path.toFile())
            .withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
            .withEnvironment(LocalenvCli.commandEnvironment())

        val processHandler = OSProcessHandler(commandLine)
        val console = TextConsoleBuilderFactory.getInstance()
            .createBuilder(project)
            .console
        // Registered with the project so the console is disposed with it even if the tab is never
        // closed.
        Disposer.register(project, console)
        console.attachToProcess(processHandler)

        // Closing the tab kills the log process and disposes the console.
        addClosableTab(title, console.component) {
            processTabs.remove(key)?.destroyProcess()
            Disposer.dispose(console)
        }

        processTabs[key] = processHandler
        // Started only after the console is attached and the handler recorded, so early output
        // reaches the console and the close action can find the handler.
        processHandler.startNotify()
    }

    /**
     * Runs the localenv script with the arguments as the shell command of an embedded terminal in
     * the root; the terminal's disposable is a child of the project and is disposed when the tab
     * closes.
     */
    private fun openLocalenvTerminalTab(title: String, vararg commandArgs: String) {
        val existingIndex = detailTabs.indexOfTab(title)
        if (existingIndex >= 0) {
            detailTabs.selectedIndex = existingIndex
            return
        }

        val localenvRoot = root ?: return
        val terminalDisposable = Disposer.newDisposable("localenv terminal: $title")
        Disposer.register(project, terminalDisposable)

        val options = ShellStartupOptions.Builder()
            .workingDirectory(localenvRoot.path.toString())
            .shellCommand(listOf(localenvRoot.script.toString()) + commandArgs)
            .envVariables(LocalenvCli.commandEnvironment())
            .build()

        val terminalWidget = LocalTerminalDirectRunner
            .createTerminalRunner(project)
            .startShellTerminalWidget(terminalDisposable, options, true)

        addClosableTab(title, terminalWidget.component) {
            Disposer.dispose(terminalDisposable)
        }
    }

    /**
     * Plain shell in the project directory; one exists at a time, found by its fixed title.
     */
    private fun openProjectConsole(event: ActionEvent? = null) {
        val existingIndex = detailTabs.indexOfTab(PROJECT_CONSOLE_TAB_TITLE)
        if (existingIndex >= 0) {
            detailTabs.selectedIndex = existingIndex
            return
        }

        val terminalDisposable = Disposer.newDisposable("localenv terminal: $PROJECT_CONSOLE_TAB_TITLE")
        Disposer.register(project, terminalDisposable)

        val options = ShellStartupOptions.Builder()
            .workingDirectory(projectDirectory())
            .build()

        val terminalWidget = LocalTerminalDirectRunner
            .createTerminalRunner(project)
            .startShellTerminalWidget(terminalDisposable, options, true)

        addClosableTab(PROJECT_CONSOLE_TAB_TITLE, terminalWidget.component) {
            Disposer.dispose(terminalDisposable)
        }
    }

    /**
     * Falls back from the project base path to the localenv root, then to the user's home
     * directory.
     */
    private fun projectDirectory(): String {
        return project.basePath ?: root?.path?.toString() ?: System.getProperty("user.home")
    }

    /**
     * Adds an empty tab whose header is replaced by a button; handleDetailTabChange keeps the tab
     * itself from staying selected.
     */
    private fun addProjectConsoleButtonTab() {
        detailTabs.addTab(PROJECT_CONSOLE_BUTTON_TAB_TITLE, JPanel())
        val index = projectConsoleButtonTabIndex()
        if (index >= 0) {
            detailTabs.setTabComponentAt(index, projectConsoleButton())
            detailTabs.setToolTipTextAt(index, "Open Project Console")
        }
    }

    private fun projectConsoleButton(): JButton {
        return JButton(AllIcons.Toolwindows.ToolWindowRun).apply {
            toolTipText = "Open Project Console"
            border = JBUI.Borders.empty(0, 4)
            margin = Insets(0, 0, 0, 0)
            isContentAreaFilled = false
            isFocusable = false
            addActionListener(::openProjectConsole)
            val size = JBUI.size(28, 22).let { Dimension(it.width, it.height) }
            minimumSize = size
            preferredSize = size
            maximumSize = size
        }
    }

    /**
     * Selecting an action tab, by keyboard or by clicking beside its button, is turned into a
     * button press: the previous ordinary tab is reselected first, then the action runs. Any other
     * selection is remembered by title.
     */
    private fun handleDetailTabChange() {
        if (isUpdatingDetailTabs) {
            return
        }

        val selectedIndex = detailTabs.selectedIndex
        if (selectedIndex < 0) {
            return
        }

        when (selectedIndex) {
            projectConsoleButtonTabIndex() -> {
                selectPreviousDetailTab()
                openProjectConsole()
            }

            updateButtonTabIndex() -> {
                selectPreviousDetailTab()
                updateEnvironment()
            }

            else -> previousDetailTabTitle = detailTabs.getTitleAt(selectedIndex)
        }
    }

    /**
     * Guards its own selection change so handleDetailTabChange does not fire again. If the
     * remembered tab was closed, the first tab that is not an action tab is chosen, normally
     * Status.
     */
    private fun selectPreviousDetailTab() {
        isUpdatingDetailTabs = true
        try {
            val previousIndex = detailTabs.indexOfTab(previousDetailTabTitle)
                .takeIf { it >= 0 }
                ?: firstSelectableDetailTabIndex()
            if (previousIndex >= 0) {
                detailTabs.selectedIndex = previousIndex
            }
        } finally {
            isUpdatingDetailTabs = false
        }
    }

    /**
     * Returns -1 only when every tab is an action tab; a missing action tab contributes -1 to the
     * set, which no loop index matches.
     */
    private fun firstSelectableDetailTabIndex(): Int {
        val actionTabIndexes = setOf(projectConsoleButtonTabIndex(), updateButtonTabIndex())
        return (0 until detailTabs.tabCount).firstOrNull { it !in actionTabIndexes } ?: -1
    }

    private fun projectConsoleButtonTabIndex(): Int {
        return detailTabs.indexOfTab(PROJECT_CONSOLE_BUTTON_TAB_TITLE)
    }

    private fun updateButtonTabIndex(): Int {
        return detailTabs.indexOfTab(UPDATE_BUTTON_TAB_TITLE)
    }

    /**
     * Outcomes: a failed check leaves the update tab as it is, a positive commit count shows or
     * refreshes the tab, and zero or less hides it. The task cannot be cancelled.
     */
    fun checkForUpdates() {
        val localenvCli = cli ?: return
        if (!updateCheckInProgress.compareAndSet(false, true)) {
            return
        }

        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Checking localenv updates", false) {
            override fun run(indicator: ProgressIndicator) {
                // runCatching turns any failure into null, and the flag is cleared in finally
                // before the UI update, so a new check may start while this result is still
                // queued.
                val commitCount = try {
                    runCatching { localenvCli.remoteUpdatesCount() }.getOrNull()
                } finally {
                    updateCheckInProgress.set(false)
                }

                when {
                    commitCount == null -> Unit
                    commitCount > 0 -> ui { showUpdateButtonTab(commitCount) }
                    else -> ui { hideUpdateButtonTab() }
                }
            }
        })
    }

    /**
     * If the tab already exists only the tooltips change, so repeated checks never add a second
     * tab; adding is guarded so any change event it fires is ignored.
     */
    private fun showUpdateButtonTab(commitCount: Int) {
        val existingIndex = updateButtonTabIndex()
        if (existingIndex >= 0) {
            updateTabButton?.toolTipText = updateTooltip(commitCount)
            detailTabs.setToolTipTextAt(existingIndex, updateTooltip(commitCount))
            return
        }

        isUpdatingDetailTabs = true
        try {
            detailTabs.addTab(UPDATE_BUTTON_TAB_TITLE, JPanel())
            val index = updateButtonTabIndex()
            val button = updateButton(commitCount)
            updateTabButton = button
            detailTabs.setTabComponentAt(index, button)
            detailTabs.setToolTipTextAt(index, updateTooltip(commitCount))
        } finally {
            isUpdatingDetailTabs = false
        }
    }

    /**
     * Clears updateTabButton first so updateEnvironment and setActionsEnabled stop using the
     * removed button; removal is guarded so a selection shift does not trigger an action tab.
     */
    private fun hideUpdateButtonTab() {
        val index = updateButtonTabIndex()
        if (index < 0) {
            return
        }

        updateTabButton = null
        isUpdatingDetailTabs = true
        try {
            detailTabs.removeTabAt(index)
        } finally {
            isUpdatingDetailTabs = false
        }
    }

    /**
     * Width comes from the preferred size computed from text and icon before the height is pinned
     * to 22 scaled pixels.
     */
    private fun updateButton(commitCount: Int): JButton {
        return JButton("Update", AllIcons.Actions.Download).apply {
            toolTipText = updateTooltip(commitCount)
            border = JBUI.Borders.empty(0, 4)
            margin = Insets(0, 0, 0, 0)
            isContentAreaFilled = false
            isFocusable = false
            addActionListener(::updateEnvironment)
            val height = JBUI.scale(22)
            val width = preferredSize.width
            minimumSize = Dimension(width, height)
            preferredSize = Dimension(width, height)
            maximumSize = Dimension(width, height)
        }
    }

    /**
     * Example: 1 gives Update localenv (1 new commit behind remote), 3 gives (3 new commits behind
     * remote).
     */
    private fun updateTooltip(commitCount: Int): String {
        val noun = if (commitCount == 1) "commit" else "commits"
        return "Update localenv ($commitCount new $noun behind remote)"
    }

    /**
     * Reached from the button and from selecting the update tab; the enabled check makes it a
     * no-op while another task keeps the panel busy or when the tab is gone. On failure the tab
     * stays so the update can be retried.
     */
    private fun updateEnvironment(event: ActionEvent? = null) {
        if (updateTabButton?.isEnabled != true) {
            return
        }

        prepareStreamingOutput("update localenv")
        runBackground("Updating localenv") {
            val result = cliOrThrow().pullUpdates { appendStreamingOutput(it) }
            ui {
                appendCommandExitCode(result)
                setBusy(false, if (result.isSuccess) "localenv updated" else "localenv update failed")
                if (result.isSuccess) {
                    hideUpdateButtonTab()
                    refresh()
                }
            }
        }
    }

    /**
     * Inserts before the project-console button tab so action tabs stay last; appends if that tab
     * is missing. indexOfTab finds tabs by title, so each open closable tab needs its own title,
     * and the callers reselect an existing tab of the same title instead of adding another.
     */
    private fun addClosableTab(title: String, component: Component, onClose: () -> Unit) {
        val actionTabIndex = projectConsoleButtonTabIndex()
        if (actionTabIndex >= 0) {
            detailTabs.insertTab(title, null, component, null, actionTabIndex)
        } else {
            detailTabs.addTab(title, component)
        }
        val tabIndex = detailTabs.indexOfTab(title)
        tabCloseActions[title] = onClose
        detailTabs.setTabComponentAt(tabIndex, closableTabHeader(title))
        detailTabs.selectedIndex = tabIndex
    }

    /**
     * Label and close button side by side with a scaled 6-pixel gap; the button closes by title,
     * so it keeps working after the tab's index shifts.
     */
    private fun closableTabHeader(title: String): JPanel {
        return JPanel(GridBagLayout()).apply {
            isOpaque = false
            border = JBUI.Borders.empty(0, 0, 0, 0)

            add(JLabel(title), GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                anchor = GridBagConstraints.CENTER
                insets = Insets(0, 0, 0, JBUI.scale(6))
            })

            add(JButton(AllIcons.Actions.Close).apply {
                border = JBUI.Borders.empty()
                margin = Insets(0, 0, 0, 0)
                val size = JBUI.size(18, 18).let { Dimension(it.width, it.height) }
                minimumSize = size
                preferredSize = size
                maximumSize = size
                isContentAreaFilled = false
                isFocusable = false
                toolTipText = "Close"
                addActionListener { closeTab(title) }
            }, GridBagConstraints().apply {
                gridx = 1
                gridy = 0
                anchor = GridBagConstraints.CENTER
            })
        }
    }

    /**
     * Runs and forgets the tab's cleanup before removing it, with the listener suppressed.
     * JTabbedPane then selects a neighbour; if that is the project-console button tab, the
     * previous ordinary tab is restored rather than opening a console.
     */
    private fun closeTab(title: String) {
        val index = detailTabs.indexOfTab(title)
        if (index < 0) {
            return
        }

        tabCloseActions.remove(title)?.invoke()
        isUpdatingDetailTabs = true
        try {
            detailTabs.removeTabAt(index)
        } finally {
            isUpdatingDetailTabs = false
        }

        if (detailTabs.selectedIndex == projectConsoleButtonTabIndex()) {
            selectPreviousDetailTab()
        }
    }

    /**
     * Streams one service command into Status, then appends the exit code and reloads services so
     * statuses and checkboxes match the CLI; action only feeds labels, args is what the CLI
     * receives.
     */
    private fun runServiceCommand(action: String, service: String, vararg args: String) {
        prepareStreamingOutput("$action $service")
        runBackground("localenv $action $service") {
            val result = cliOrThrow().runStreaming(*args) { appendStreamingOutput(it) }
            ui {
                appendCommandExitCode(result)
                setBusy(false, if (result.isSuccess) "$action completed for $service" else "$action failed for $service")
                refresh()
            }
        }
    }

    /**
     * Same flow as runServiceCommand for commands that name no service.
     */
    private fun runEnvironmentCommand(title: String, action: String, vararg args: String) {
        prepareStreamingOutput(action)
        runBackground(title) {
            val result = cliOrThrow().runStreaming(*args) { appendStreamingOutput(it) }
            ui {
                appendCommandExitCode(result)
                setBusy(false, if (result.isSuccess) "$action completed" else "$action failed")
                refresh()
            }
        }
    }

    /**
     * Layout: action, exit code, then stdout and stderr sections only when non-blank, each after a
     * blank line; a newline is added after stdout if missing so the stderr header starts on its
     * own line.
     */
    private fun commandOutput(action: String, result: CommandResult): String {
        return buildString {
            appendLine(action)
            appendLine("exit code: ${result.exitCode}")
            if (result.stdout.isNotBlank()) {
                appendLine()
                appendLine("stdout:")
                append(result.stdout)
                if (!result.stdout.endsWith("\n")) {
                    appendLine()
                }
            }
            if (result.stderr.isNotBlank()) {
                appendLine()
                appendLine("stderr:")
                append(result.stderr)
            }
        }
    }

    /**
     * Replaces Status with the action header and a blank line and brings Status forward; on the UI
     * thread this happens before the background task can append anything.
     */
    private fun prepareStreamingOutput(action: String) {
        statusOutput {
            output.text = buildString {
                appendLine(action)
                appendLine()
            }
            detailTabs.selectedIndex = 0
            scrollStatusOutputToEnd()
        }
    }

    /**
     * Called from the background thread for each chunk; invokeLater keeps chunks in arrival order,
     * and the later ui block that appends the exit code is queued after them.
     */
    private fun appendStreamingOutput(text: String) {
        ui {
            output.append(text)
            scrollStatusOutputToEnd()
        }
    }

    /**
     * Example: output ending in done without a newline becomes done, a blank line, then exit code:
     * 0 and a newline.
     */
    private fun appendCommandExitCode(result: CommandResult) {
        if (!output.text.endsWith("\n")) {
            output.append("\n")
        }
        output.append("\nexit code: ${result.exitCode}\n")
        scrollStatusOutputToEnd()
    }

    /**
     * Moving the caret to the end makes the scroll pane follow new text.
     */
    private fun scrollStatusOutputToEnd() {
        output.caretPosition = output.document.length
    }

    /**
     * Unlike ui, which always defers, this runs immediately when already on the UI thread.
     */
    private fun statusOutput(action: () -> Unit) {
        val application = ApplicationManager.getApplication()
        if (application.isDispatchThread) {
            action()
        } else {
            application.invokeLater(action)
        }
    }

    /**
     * Marks the panel busy and disables actions before the task starts; each caller's work ends,
     * on its normal path, with a ui block calling setBusy(false).
     */
    private fun runBackground(title: String, work: () -> Unit) {
        setBusy(true, title)
        ProgressManager.getInstance().run(LocalenvToolWindowPanelBackgroundTask(title, work, this, project))
    }

    /**
     * Selects the row under the pointer before building the menu, since the menu reads the
     * selection; a popup over empty space clears the selection and shows nothing.
     */
    private fun showServicePopup(event: MouseEvent) {
        if (!event.isPopupTrigger) {
            return
        }

        val row = servicesTable.rowAtPoint(event.point)
        if (row < 0) {
            servicesTable.clearSelection()
            return
        }

        servicesTable.setRowSelectionInterval(row, row)
        servicePopupMenu().show(servicesTable, event.x, event.y)
    }

    /**
     * Converts the view row to a model row because sorting and the group filter change the view
     * order; the same conversion is used by the three helpers below.
     */
    private fun selectedService(): String? {
        val row = servicesTable.selectedRow.takeIf { it >= 0 }?.let(servicesTable::convertRowIndexToModel) ?: return null
        return model.getValueAt(row, SERVICE_ID_COLUMN) as String
    }

    private fun selectedServiceDisplayName(): String? {
        val row = servicesTable.selectedRow.takeIf { it >= 0 }?.let(servicesTable::convertRowIndexToModel) ?: return null
        return model.getValueAt(row, DISPLAY_NAME_COLUMN) as String
    }

    private fun selectedServiceActive(): Boolean {
        val row = servicesTable.selectedRow.takeIf { it >= 0 }?.let(servicesTable::convertRowIndexToModel) ?: return false
        return model.getValueAt(row, ACTIVE_COLUMN) as? Boolean ?: false
    }

    private fun selectedServiceUrl(): String? {
        val row = servicesTable.selectedRow.takeIf { it >= 0 }?.let(servicesTable::convertRowIndexToModel) ?: return null
        return model.getValueAt(row, URL_COLUMN) as? String
    }

    /**
     * Writes a hint to Status and returns null when no row is selected, so callers simply return.
     */
    private fun selectedServiceOrShow(): String? {
        val service = selectedService()
        if (service == null) {
            output.text = "Select a service first."
            setBusy(false, "no service selected")
        }
        return service
    }

    private fun cliOrThrow(): LocalenvCli {
        return cli ?: throw IllegalStateException("localenv root not found")
    }

    /**
     * Disabling the table also blocks checkbox toggles while a task runs.
     */
    private fun setActionsEnabled(enabled: Boolean) {
        servicesTable.isEnabled = enabled
        environmentButtons.forEach { it.isEnabled = enabled }
        updateTabButton?.isEnabled = enabled
    }

    /**
     * Actions are enabled only when not busy and a root exists, so without a root they stay
     * disabled whatever the message.
     */
    internal fun setBusy(busy: Boolean, message: String) {
        statusLabel.text = message
        setActionsEnabled(!busy && root != null)
    }

    /**
     * Always defers to the UI thread, even when already on it, so code after the call runs first.
     */
    internal fun ui(action: () -> Unit) {
        ApplicationManager.getApplication().invokeLater(action)
    }

    internal companion object {
        /**
         * Model column indexes; columns 3 to 5 are hidden from the view but still read through the
         * model.
         */
        private const val ACTIVE_COLUMN = 0
        private const val DISPLAY_NAME_COLUMN = 1
        private const val STATUS_COLUMN = 2
        private const val SERVICE_ID_COLUMN = 3
        private const val GROUP_COLUMN = 4
        private const val URL_COLUMN = 5
        /**
         * Title of the closable project shell tab, kept apart from the button tab that opens it.
         */
        private const val PROJECT_CONSOLE_TAB_TITLE = "Console: Project"

        // Zero-width titles identify the tabs whose headers are action buttons.
        private const val PROJECT_CONSOLE_BUTTON_TAB_TITLE = "\u200B"
        private const val UPDATE_BUTTON_TAB_TITLE = "\u200B\u200B"
        /**
         * Theme colour looked up by key, with the given light and dark colours as fallback.
         */
        internal val TOOLBAR_BUTTON_HOVER = JBColor.namedColor(
            "ActionButton.hoverBackground",
            JBColor(Color(0xDFE1E5), Color(0x4C5052)),
        )
    }
}
