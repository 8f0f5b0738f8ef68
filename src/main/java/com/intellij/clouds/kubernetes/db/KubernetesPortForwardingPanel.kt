/*
 * Builds the panel where a data source turns on Kubernetes port forwarding and picks a context,
 * namespace, resource kind, resource and two ports. updateSettings writes a stored config into the
 * combo boxes and text fields and completes updateSettingsJob; getSettings reads the current UI
 * back into a config. Selection changes in the combos launch coroutines that list names through
 * kubectl in loadItems and then refill the sorted models on the EDT. Until updateSettingsJob
 * completes, loadContexts stays suspended, so the stored context is selected before the context
 * list is replaced. While the API provider is still starting, a loading overlay covers the panel.
 * dispose cancels both coroutine scopes.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.DataSourceConfigurable
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubectlExecutor
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.kubernetes.splitApi.KubernetesApiProviderProxy
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.LoadingDecorator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsContexts.ProgressTitle
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.childScope
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.SortedComboBoxModel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.layout.ValidationInfoBuilder
import io.kubernetes.client.common.KubernetesListObject
import javax.swing.BoxLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * File-level logger; it is internal, so other code in the module can use it as well.
 */
internal val LOG = logger<KubernetesPortForwardingPanel>()
/**
 * Fills the second and fourth string arguments of the Context that updateSettings builds when the
 * API provider is not ready yet; the launched coroutine later replaces that Context with the one
 * from findMatchingContext.
 */
private const val DUMMY_CONTEXT = "<a dummy context while loading, please await the `updateSettingsJob`>"

/**
 * Provides the UI for enabling Kubernetes port forwarding for the Data Source.
 * @param project The Project this panel is for, used to load Kubernetes contexts, namespaces and resources.
 * @param parentCoroutineScope The coroutine scope the panel's own coroutine scopes are created in.
 */
class KubernetesPortForwardingPanel(
    private val project: Project,
    parentCoroutineScope: CoroutineScope,
    private val defaultHostPort: String?,
    private val configurable: DataSourceConfigurable,
) : Disposable {
    /**
     * The parent of [coroutineScope]; it is cancelled when the panel is disposed.
     */
    internal val baseCoroutineScope: CoroutineScope
    /**
     * Child of baseCoroutineScope that carries the exception handler; the loads and the
     * contextChanged collector run here.
     */
    private val coroutineScope: CoroutineScope

    /**
     * A checkbox to allow the user to toggle if they want port forwarding or not
     */
    private lateinit var usePortForwarding: JCheckBox

    /**
     * Its selection is read through selectedContext, which turns any item that is not a
     * ContextItem into null.
     */
    private val contextModel: KubernetesPortForwardingPanelContextModel
    /**
     * Namespace names sorted case-insensitively; resetComboBox clears it and loadItems refills it.
     */
    private val namespaceModel: SortedComboBoxModel<String>
    /**
     * A fixed list of five resource kinds that is never reloaded; only its selection changes.
     */
    private val entityModel: DefaultComboBoxModel<KubernetesEntity<*, *>>
    /**
     * Resource names for the selected context, namespace and kind, refilled by loadItems.
     */
    private val resourceModel: SortedComboBoxModel<String>

    private lateinit var hostPort: JTextField
    private lateinit var containerPort: JTextField
    private lateinit var innerPanel: Panel

    /**
     * Covers the whole dialog panel while awaitKubernetesApiProviderWithLoadingDecorator waits for
     * the API provider.
     */
    private val loadingDecorator: LoadingDecorator
    /**
     * Held while the loading overlay is shown, so only one waiting coroutine drives the overlay
     * and the checkbox state.
     */
    private val loadingDecoratorMutex: Mutex

    internal lateinit var notificationsPanel: JPanel
    val component: JComponent

    // Completed once the stored settings have been applied; loading the contexts waits for it
    private val updateSettingsJob: CompletableJob

    /**
     * When set, port forwarding cannot be enabled because kubectl failed to load.
     */
    internal var kubectlFailedToLoad = false

    init {
        baseCoroutineScope = parentCoroutineScope.childScope("kubernetes.port.forwarding.panel.base")
        // The handler shows failures of launched loads in an error banner instead of passing them
        // on to the parent scope; a kubectl failure also keeps port forwarding disabled.
        coroutineScope = baseCoroutineScope.childScope(
            "kubernetes.port.forwarding.panel",
            KubernetesPortForwardingPanelExceptionHandler(CoroutineExceptionHandler.Key, this)
        )

        contextModel = KubernetesPortForwardingPanelContextModel()
        namespaceModel = SortedComboBoxModel(String.CASE_INSENSITIVE_ORDER)
        entityModel = DefaultComboBoxModel(
            arrayOf(
                KubernetesEntity.Deployment,
                KubernetesEntity.Pod,
                KubernetesEntity.ReplicaSet,
                KubernetesEntity.Service,
                KubernetesEntity.StatefulSet
            )
        )
        resourceModel = SortedComboBoxModel(String.CASE_INSENSITIVE_ORDER)

        loadingDecoratorMutex = Mutex()

        val dialogPanel = panel {
            panel {
                // Adds a 10-pixel gap on every side of the nested panel.
                customize(UnscaledGaps(10, 10, 10, 10))

                row {
                    // The vertical BoxLayout stacks banners; the resizable row takes the spare
                    // height and keeps them at its bottom.
                    notificationsPanel = cell(JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) })
                        .align(AlignX.FILL)
                        .align(AlignY.BOTTOM)
                        .component
                }.resizableRow()

                row {
                    usePortForwarding = checkBox(
                        KubernetesBundle.message("Kubernetes.db.use.port.forwarding.label")
                    )
                        .onChanged {
                            // After a kubectl failure, the checkbox and the fields are forced off
                            // whatever the user clicked, and nothing is loaded.
                            if (kubectlFailedToLoad) {
                                usePortForwarding.isEnabled = false
                                innerPanel.enabled(false)
                                return@onChanged
                            }

                            innerPanel.enabled(usePortForwarding.isSelected)

                            // Exit early if the checkbox is disabled
                            if (!usePortForwarding.isEnabled) {
                                return@onChanged
                            }

                            // Runs the full reload of contexts, namespaces and resources off the
                            // listener, in the panel's scope.
                            coroutineScope.launch { updateState() }

                            if (it.isSelected) {
                                // Sets the host port to the default only when the field is blank
                                // and the default is not. Example: a blank field with default
                                // "15432" becomes "15432"; a field that already holds "6000" is
                                // left as it is.
                                if (hostPort.text.isNullOrBlank() && !defaultHostPort.isNullOrBlank()) {
                                    hostPort.text = defaultHostPort
                                }
                            }
                        }
                        .component
                }

                innerPanel = panel {
                    row(KubernetesBundle.message("KubernetesPortForwardingPanel.contexts.row.label")) {
                        comboBox(
                            contextModel,
                            KubernetesContextComboBoxRenderer()
                        ).onChanged {
                            // Context selections are ignored while forwarding is off, so the
                            // selection set by updateSettings does not start a namespace load.
                            if (!usePortForwarding.isSelected) {
                                return@onChanged
                            }

                            val context = selectedContext

                            if (context != null) {
                                // Clears the old context's namespaces before the new load, so
                                // names from another cluster don't stay listed.
                                resetComboBox(namespaceModel)

                                coroutineScope.launch { loadNamespaces(context) }
                            }
                        }.align(AlignX.FILL)
                    }

                    row(KubernetesBundle.message("KubernetesPortForwardingPanel.namespaces.row.label")) {
                        // The combo is editable, so a namespace can be typed in even if it is not
                        // listed.
                        comboBox(namespaceModel).applyToComponent { isEditable = true }
                            .onChanged {
                                if (usePortForwarding.isSelected) {
                                    updateResources()
                                }
                            }.align(AlignX.FILL)
                    }

                    row(KubernetesBundle.message("KubernetesPortForwardingPanel.resource.types.row.label")) {
                        // Shows each kind's displayableKind; with no selection, the "not
                        // configured" text is shown.
                        comboBox(
                            entityModel,
                            SimpleListCellRenderer.create(
                                KubernetesBundle.message("KubernetesPortForwardingPanel.resource.type.not.configured")
                            ) { it.displayableKind }
                        ).onChanged {
                            if (usePortForwarding.isSelected) {
                                updateResources()
                            }
                        }.align(AlignX.FILL)
                    }

                    row(KubernetesBundle.message("KubernetesPortForwardingPanel.resources.row.label")) {
                        comboBox(
                            resourceModel
                        ).applyToComponent { isEditable = true }
                            .align(AlignX.FILL)
                    }

                    row(KubernetesBundle.message("Kubernetes.db.host.port")) {
                        // Validated on every edit through validatePort, which lets an empty field
                        // pass.
                        hostPort = textField().validationOnInput {
                            validatePort(
                                hostPort,
                                "Host"
                            )
                        }
                            .component
                    }
                    row(KubernetesBundle.message("Kubernetes.db.container.port")) {
                        containerPort = textField().validationOnInput {
                            validatePort(
                                containerPort,
                                "Container"
                            )
                        }
                            .component
                    }
                }
            }
            // The fields start disabled; the checkbox listener enables them when port forwarding
            // is selected.
            innerPanel.enabled(false)
        }
        // Registers the panel's validators with configurable as their parent disposable.
        dialogPanel.registerValidators(configurable)
        // The overlay appears only after a 300 ms delay, so short waits don't flash it; it is
        // disposed with this panel.
        loadingDecorator = LoadingDecorator(dialogPanel, this, 300)
        component = loadingDecorator.component

        // Reloads the panel state whenever the Kubernetes context changes
        coroutineScope.launch {
            // collectLatest cancels an updateState that is still running when a newer context
            // change arrives.
            KubernetesApiProvider.getInstance(project).contextChanged.collectLatest {
                updateState()
            }
        }
        // Has no parent job; only updateSettings completes it, and until then every loadContexts
        // call stays suspended.
        updateSettingsJob = Job()
    }

    // Runs the body on the EDT in the modality of the dialog the panel is shown in (if any).
    internal suspend fun <T> onEdtWithDialogModality(body: suspend () -> T): T {
        // The dialog's modality is read from the component, which needs the EDT. Off the EDT, the
        // code first switches with ModalityState.any() just to read it, then runs body under that
        // modality so it can run while the modal dialog is open.
        val modality: ModalityState = if (com.intellij.util.ui.EDT.isCurrentThreadEdt()) {
            ModalityState.stateForComponent(this.component)
        } else {
            withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                ModalityState.stateForComponent(this@KubernetesPortForwardingPanel.component)
            }
        }
        return withContext(Dispatchers.EDT + modality.asContextElement()) {
            body()
        }
    }

    private suspend fun awaitKubernetesApiProviderWithLoadingDecorator(apiProvider: KubernetesApiProviderInterface) {
        // Returns at once when the provider is initialized and reports no error.
        if (apiProvider.initialized && apiProvider.errorMessage == null) {
            return
        }

        // After a kubectl failure there is nothing worth waiting for, so the overlay is never
        // shown.
        if (kubectlFailedToLoad) {
            return
        }

        onEdtWithDialogModality {
            // The check and withLock run on the EDT with no suspension between them, so only one
            // caller takes the locking branch. Later callers just wait, and so cannot overwrite
            // the first caller's saved wasEnabled with the forced false.
            if (loadingDecoratorMutex.isLocked) {
                apiProvider.awaitStateConfigured()
            } else {
                loadingDecoratorMutex.withLock {
                    // The selection is saved before the checkbox is forced off and disabled; the
                    // finally block restores it even when the wait is cancelled or fails.
                    val wasEnabled = usePortForwarding.isSelected
                    try {
                        usePortForwarding.isSelected = false
                        usePortForwarding.isEnabled = false
                        loadingDecorator.startLoading(false)
                        apiProvider.awaitStateConfigured()
                    } finally {
                        loadingDecorator.stopLoading()
                        // Re-enabling the checkbox before restoring the selection lets the
                        // restored selection get past the listener's disabled guard, so a reload
                        // is launched.
                        usePortForwarding.isEnabled = true
                        usePortForwarding.isSelected = wasEnabled
                    }
                }
            }
        }
    }

    override fun dispose() {
        LOG.debug("KubernetesPortForwardingPanel disposed")
        // Both scopes are cancelled, so the base scope does not stay attached to the parent scope.
        coroutineScope.cancel()
        baseCoroutineScope.cancel()
    }

    private fun ValidationInfoBuilder.validatePort(
        port: JTextField,
        portType: String
    ): ValidationInfo? {
        val value = port.text
        if (!value.isNullOrEmpty()) {
            val number = value.toIntOrNull()
            // Accepts integers from 0 to 65535. Example: "8080" passes, while "70000" and "abc"
            // produce the invalid-port error; an empty field passes through the final return.
            return if (number != null && number in 0 until 65536) {
                null
            } else {
                error(KubernetesBundle.message("Kubernetes.db.invalid.port", portType))
            }
        }
        return null
    }

    private fun resetComboBox(model: SortedComboBoxModel<String>) {
        // Selecting "" before clearing leaves a blank selection, which selectedNamespace reads as
        // null.
        model.selectedItem = ""
        model.setAll(listOf())
    }

    private fun updateResources() {
        // The resource list is cleared even when the selection is incomplete; if the context,
        // namespace or kind is missing, it stays empty.
        resetComboBox(resourceModel)

        val context = selectedContext ?: return
        val namespace = selectedNamespace ?: return
        val entity = selectedEntity ?: return

        coroutineScope.launch { loadResources(context, namespace, entity) }
    }

    /**
     * Reloads the contexts, then the namespaces and resources for the current selection.
     */
    internal suspend fun updateState() {
        // Each step needs the previous selection; the chain stops at the first missing context,
        // namespace or kind.
        loadContexts()

        val context = selectedContext ?: return
        loadNamespaces(context)

        val namespace = selectedNamespace ?: return
        val entity = selectedEntity ?: return
        loadResources(context, namespace, entity)
    }

    /**
     * Load all applicable Kubernetes contexts available to the plugin.
     */
    private suspend fun loadContexts() {

        val kubernetesApiProvider = KubernetesApiProviderProxy.getInstanceAsync(project)

        // Returns at once when the provider is ready; otherwise it shows the overlay and waits.
        awaitKubernetesApiProviderWithLoadingDecorator(kubernetesApiProvider)

        // Wait until the stored settings have been applied before the contexts are replaced.
        updateSettingsJob.join()
        // Read after the join, so the stored context has been selected before the list is
        // replaced.
        val contexts = kubernetesApiProvider.existingContexts

        // Any modality, so the model update is not held back while a modal dialog is showing.
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            contextModel.setContexts(contexts)
        }
    }

    internal suspend fun loadNamespaces(context: Context) {
        loadItems(
            KubernetesBundle.message("KubernetesPortForwardingPanel.loading.namespaces.progress.title"),
            context,
            KubernetesEntity.Namespace,
            null,
            namespaceModel
        )
    }

    private suspend fun loadResources(
        context: Context,
        namespace: String,
        entity: KubernetesEntity<*, *>
    ) {
        loadItems(
            KubernetesBundle.message("KubernetesPortForwardingPanel.loading.resources.progress.title"),
            context,
            entity,
            namespace,
            resourceModel
        )
    }

    fun updateSettings(config: KubernetesDBPortForwardingConfig) {
        val kubernetesApiProvider = KubernetesApiProvider.getInstance(project)
        // Picks the path: a ready provider applies the config now; otherwise a coroutine applies
        // it again once the provider is ready.
        val initialized = kubernetesApiProvider.initialized && kubernetesApiProvider.errorMessage == null

        val context = if (initialized) {
            config.findMatchingContext(project)
        } else {
            // Waits for the provider, then applies the config again on the EDT with the real
            // matching context. The job is completed in finally, so loadContexts never hangs.
            coroutineScope.launch {
                awaitKubernetesApiProviderWithLoadingDecorator(kubernetesApiProvider)
                onEdtWithDialogModality {
                    try {
                        selectedContext = config.findMatchingContext(project)
                        selectedNamespace = config.namespace
                        selectedEntity = config.getEntity()
                        selectedResource = config.resource

                        hostPort.text = config.hostPort
                        containerPort.text = config.containerPort

                        usePortForwarding.isSelected = config.isEnabled
                    } finally {
                        // Always complete the job so that coroutines waiting for it don't hang.
                        updateSettingsJob.complete()
                    }
                }
            }

            // Builds a temporary Context from the stored name, so getSettings still returns that
            // name before loading ends; with no contextName, the selection is null.
            config.contextName?.let {
                Context(
                    it,
                    DUMMY_CONTEXT,
                    config.namespace,
                    DUMMY_CONTEXT
                )
            }
        }

        // Applied on both paths. On the waiting path, the coroutine above later applies the same
        // config again.
        selectedContext = context
        selectedNamespace = config.namespace
        selectedEntity = config.getEntity()
        selectedResource = config.resource

        hostPort.text = config.hostPort
        containerPort.text = config.containerPort

        usePortForwarding.isSelected = config.isEnabled

        // Only the ready path completes the job here; the waiting path completes it inside the
        // launched coroutine.
        if (initialized) {
            updateSettingsJob.complete()
        }
    }

    /**
     * Reads the current UI state; the resource kind is stored through its kind property and the
     * context by its name.
     */
    fun getSettings(): KubernetesDBPortForwardingConfig {
        return KubernetesDBPortForwardingConfig(
            usePortForwarding.isSelected,
            selectedContext?.name,
            selectedNamespace,
            selectedEntity?.kind,
            selectedResource,
            hostPort.text,
            containerPort.text
        )
    }

    private var selectedContext: Context?
        get() {
            val selectedItem = contextModel.selectedItem
            return if (selectedItem is KubernetesContextComboBoxModelItem.ContextItem) {
                selectedItem.context
            } else {
                null
            }
        }
        set(value) {
            val item = value?.let { KubernetesContextComboBoxModelItem.ContextItem(it) }
            contextModel.selectedItem = item
        }

    private var selectedNamespace: String?
        get() {
            // A blank selection reads as null, matching the "" that resetComboBox leaves behind.
            val selectedItem = namespaceModel.selectedItem as String?
            return if (selectedItem.isNullOrBlank()) {
                null
            } else {
                selectedItem
            }
        }
        set(value) {
            namespaceModel.selectedItem = value
        }

    private var selectedEntity: KubernetesEntity<*, *>?
        get() = entityModel.selectedItem as? KubernetesEntity<*, *>
        set(value) {
            entityModel.selectedItem = value
        }

    private var selectedResource: String?
        get() = resourceModel.selectedItem as String?
        set(value) {
            resourceModel.selectedItem = value
        }

    private suspend fun loadItems(
        title: @ProgressTitle String,
        context: Context,
        entity: KubernetesEntity<*, *>,
        namespace: String?,
        model: SortedComboBoxModel<String>
    ) {
        // Cancelling the progress ends the load before the model is touched.
        val names = withBackgroundProgress(
            project,
            title,
            cancellable = true
        ) {
            val executor = KubectlExecutor.getInstanceAsync(project)
            (executor.list(context, entity, namespace) as KubernetesListObject).items.mapNotNull {
                it.metadata?.name
            }
        }

        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            // Replace the items while keeping the current selection.
            val selectedItem = model.selectedItem
            model.setAll(names)
            if (selectedItem != null) {
                model.selectedItem = selectedItem
            }
        }
    }
}
