/*
 * Adds the Kubernetes port-forwarding settings to the data source dialog as a new tab. load reads
 * the config through loadConfig, and store writes each field back under the same K8_DB_ keys.
 * getEditor builds a KubernetesPortForwardingPanel, and the dialog fills and reads that panel
 * through the returned EditorDesc. The tab appears only when a registry flag is on and one of the
 * driver's URL parsers knows both a host and a port.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.AbstractDatabaseConfigurable
import com.intellij.database.dataSource.DataSourceConfigurable
import com.intellij.database.dataSource.DbOptionProvider.EditorDesc
import com.intellij.database.dataSource.DbOptionProvider.LocalDataSourceOptionProvider
import com.intellij.database.dataSource.DbOptionProvider.UiLocation
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.dataSource.ui.DbOptionsEditor
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.registry.RegistryManager
import com.intellij.ui.ClientProperty
import java.util.function.Consumer
import java.util.function.Supplier
import kotlinx.coroutines.CoroutineScope

/**
 * Keys under which store writes each field and loadConfig reads it.
 */
private const val K8_DB_PREFIX = "com.intellij.clouds.kubernetes.db."
/**
 * Changing a key's text leaves values already saved on data sources unread under the old key.
 */
internal const val K8_DB_ENABLED = "${K8_DB_PREFIX}enabled"
internal const val K8_DB_CONTEXT = "${K8_DB_PREFIX}context"
internal const val K8_DB_NAMESPACE = "${K8_DB_PREFIX}namespace"
internal const val K8_DB_RESOURCE_TYPE = "${K8_DB_PREFIX}resource.type"
internal const val K8_DB_RESOURCE = "${K8_DB_PREFIX}resource"
internal const val K8_DB_HOST_PORT = "${K8_DB_PREFIX}host.port"
internal const val K8_DB_CONTAINER_PORT = "${K8_DB_PREFIX}container.port"

class KubernetesPortForwardingDataSourceOptionProvider : LocalDataSourceOptionProvider<KubernetesDBPortForwardingConfig>() {
  override fun isApplicable(project: Project?, target: LocalDataSource): Boolean {
    // The tab stays hidden while this registry flag is off.
    if (!RegistryManager.getInstance().get("kubernetes.db.integration.enabled").asBoolean()) {
      return false
    } else {
      val driver = target.databaseDriver ?: return false
      val parsers = driver.jdbcUrlParsers ?: return false
      // Also false when there is no driver or no parsers; otherwise at least one URL parser must
      // list both host and port among its parameter names.
      return parsers.any { it.parameterNames.contains("port") && it.parameterNames.contains("host") }
    }

  }

  override fun getDisplayName(): @NlsContexts.Tab String {
    return KubernetesBundle.message("Kubernetes.db.panel.name")
  }

  override fun getDescription(): @NlsContexts.Tab String {
    return KubernetesBundle.message("Kubernetes.db.panel.name")
  }

  /**
   * A null data source yields no config.
   */
  override fun load(target: LocalDataSource?): KubernetesDBPortForwardingConfig? {
    val target = target ?: return null
    return KubernetesDBPortForwardingConfig.loadConfig(target)
  }

  override fun store(target: LocalDataSource, value: KubernetesDBPortForwardingConfig?) {
    // A null value leaves the stored properties as they were.
    if (value == null) return
    // Written as "true" or "false", which the toBoolean call in loadConfig reads back.
    target.setAdditionalProperty(K8_DB_ENABLED, value.isEnabled.toString())
    target.setAdditionalProperty(K8_DB_CONTEXT, value.contextName)
    target.setAdditionalProperty(K8_DB_NAMESPACE, value.namespace)
    target.setAdditionalProperty(K8_DB_RESOURCE_TYPE, value.resourceType)
    target.setAdditionalProperty(K8_DB_RESOURCE, value.resource)
    target.setAdditionalProperty(K8_DB_HOST_PORT, value.hostPort)
    target.setAdditionalProperty(K8_DB_CONTAINER_PORT, value.containerPort)
  }

  override fun getEditor(target: LocalDataSource, dataContext: DataContext): EditorDesc<KubernetesDBPortForwardingConfig?> {
    // The data context must carry the project and a DataSourceConfigurable, or these two lines
    // throw.
    val project = dataContext.getData(CommonDataKeys.PROJECT)!!
    val config = dataContext.getData(AbstractDatabaseConfigurable.CONFIGURABLE) as DataSourceConfigurable
    // The panel gets the project service's scope and the port parsed from the current URL, which
    // is null when the URL is unset or names no port.
    val panel = KubernetesPortForwardingPanel(
      project,
      project.service<MyService>().coroutineScope,
      target.url?.let { getPortFromUrl(it) },
      config
    )
    // Starts from the settings stored on the data source, read again here rather than taken from
    // load.
    panel.updateSettings(KubernetesDBPortForwardingConfig.loadConfig(target))
    // Disposes the panel together with the configurable, so the configurable must also be
    // Disposable.
    Disposer.register(config as Disposable, panel)
    val component = panel.component
    ClientProperty.put(component, DbOptionsEditor.CUSTOM_LAYOUT, true)
    // The dialog pushes values into the panel through the Consumer and reads them back through the
    // Supplier.
    return EditorDesc(component,
                      Consumer { panel.updateSettings(it) },
                      Supplier { panel.getSettings() })

  }

  override fun getLocation(): UiLocation {
    return UiLocation.NEW_TAB
  }

  /**
   * Project-level service whose constructor CoroutineScope the platform supplies; getEditor passes
   * it to each panel.
   */
  @Service(Service.Level.PROJECT)
  private class MyService(val coroutineScope: CoroutineScope)
}

/**
 * The port of the first host in a JDBC URL such as "jdbc:postgresql://db:5432,db2:5433/app", or null
 * when it names none.
 */
private fun getPortFromUrl(url: String): String? =
  Regex("^jdbc:[^:/]+://[^/:,?;]*:(\\d+)").find(url)?.groupValues?.get(1)
