/*
 * Builds the Kubernetes port-forwarding tab through the option provider, as the data source window
 * does, and drives its Swing controls on the EDT. The Tab helper finds controls by type and
 * position: the checkbox, then combo boxes for context, namespace, kind and resource, and text
 * fields whose first is the host port. settings reads the editor's supplier again on each access.
 * The combo lists fill in the background, so tests poll with waitUntil. ready = false skips
 * initialising the API provider, so the tab has to load its data itself.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.AbstractDatabaseConfigurable
import com.intellij.database.dataSource.DataSourceConfigurable
import com.intellij.database.dataSource.DbOptionProvider.EditorDesc
import com.intellij.database.dataSource.DbOptionProvider.LocalDataSourceOptionProvider
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.MapDataContext
import com.intellij.openapi.extensions.PluginLoader
import com.intellij.openapi.project.Project
import com.intellij.ui.InlineBanner
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JTextField
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class KubernetesPortForwardingTabTest {
  /**
   * The cast fails unless the one registered option provider is the Kubernetes one.
   */
  private val provider = PluginLoader.extensions<LocalDataSourceOptionProvider<*>>().single() as KubernetesPortForwardingDataSourceOptionProvider

  /** The tab as the data source window builds it, with its checkbox, combo boxes and port fields. */
  private inner class Tab(val dataSource: LocalDataSource, ready: Boolean = true, project: Project = Project("tab test")) {
    init {
      // Without this call, the provider is still uninitialised when the tab is built.
      if (ready) KubernetesApiProvider.getInstance(project).initIfNecessary()
    }

    /**
     * The editor is built on the EDT with a data context that holds the project and a
     * configurable.
     */
    val editor: EditorDesc<KubernetesDBPortForwardingConfig?> = onEdt {
      provider.getEditor(dataSource, MapDataContext(mapOf(
        CommonDataKeys.PROJECT to project, AbstractDatabaseConfigurable.CONFIGURABLE to DataSourceConfigurable())))
    }
    val checkBox = editor.component.all<JCheckBox>().single()
    val combos = editor.component.all<JComboBox<*>>()
    /**
     * Components are listed in tree order without looking inside combo boxes, so index 0 is the
     * context combo.
     */
    val context = combos[0]
    val hostPort = editor.component.all<JTextField>()[0]
    val settings get() = onEdt { editor.supplier.get() }
    fun select(combo: JComboBox<*>, item: Any) = onEdt { combo.selectedItem = item }
    fun contextNames() = context.items().map { (it as KubernetesContextComboBoxModelItem).stringPresentation }
  }

  /**
   * A predicate that is true only for a context item of that name, and false for the add entry or
   * for null.
   */
  private fun contextItem(name: String) = { item: Any? -> (item as? KubernetesContextComboBoxModelItem.ContextItem)?.context?.name == name }

  @Test
  fun `sets up port forwarding from the tab and stores it on the data source`() {
    // minikube has pods in default and tools and a service in default, and alpha has one pod.
    cluster("minikube/default/Pod=postgres-0,web-1", "minikube/default/Service=db", "minikube/tools/Pod=x", "alpha/a/Pod=y")
    val tab = Tab(dataSource("jdbc:postgresql://db:5433/app"))
    onEdt { tab.checkBox.doClick() }
    waitUntil { tab.context.itemCount == 3 }
    // The contexts are sorted, so alpha comes before minikube although the file lists minikube
    // first, and the add entry comes last.
    assertEquals(listOf("alpha", "minikube", "Add Contexts…"), tab.contextNames())
    // The host port is prefilled from the port in the data source's URL.
    assertEquals("5433", tab.hostPort.text)

    tab.select(tab.context, tab.context.items().first(contextItem("minikube")))
    waitUntil { tab.combos[1].items() == listOf("default", "tools") }
    tab.select(tab.combos[1], "default")
    tab.select(tab.combos[2], KubernetesEntity.Pod)
    // Only the pods of default are listed, not the service db, because the kind is Pod.
    waitUntil { tab.combos[3].items() == listOf("postgres-0", "web-1") }
    tab.select(tab.combos[3], "postgres-0")
    // The second text field holds the container port.
    onEdt { tab.editor.component.all<JTextField>()[1].text = "5432" }

    val expected = KubernetesDBPortForwardingConfig(true, "minikube", "default", "Pod", "postgres-0", "5433", "5432")
    assertEquals(expected, tab.settings)
    provider.store(tab.dataSource, tab.settings)
    // After storing, the config loaded back from the data source equals the tab's settings.
    assertEquals(expected, KubernetesDBPortForwardingConfig.loadConfig(tab.dataSource))

    // Opened again before the provider is ready: the stored context name shows at once, the rest follows.
    val reopened = Tab(tab.dataSource, ready = false)
    // The stored context is already selected while the provider is still loading.
    assertTrue(contextItem("minikube")(reopened.context.selectedItem))
    waitUntil { reopened.settings == expected && reopened.checkBox.isEnabled }
  }

  @Test
  fun `applies only with the registry flag on and a driver with host and port`() {
    assertTrue(provider.isApplicable(null, dataSource("jdbc:postgresql://db:5432/app")))
    // SQLite's URL has no host and port, so the tab doesn't apply to it.
    assertFalse(provider.isApplicable(null, dataSource("jdbc:sqlite:/tmp/app.db", "sqlite")))
    System.setProperty("kubernetes.db.integration.enabled", "false")
    try {
      assertFalse(provider.isApplicable(null, dataSource("jdbc:postgresql://db:5432/app")))
    }
    finally {
      System.clearProperty("kubernetes.db.integration.enabled")
    }
  }

  @Test
  fun `rejects ports that are not whole numbers from 0 to 65535`() {
    cluster("minikube/default/Pod=postgres-0")
    val tab = Tab(dataSource("jdbc:postgresql://db:5432/app"))
    // 65536 is above the range, -1 is negative and 5432x is not a number; 65535 and the empty text
    // are accepted.
    for ((text, valid) in listOf("65535" to true, "65536" to false, "-1" to false, "5432x" to false, "" to true)) {
      onEdt { tab.hostPort.text = text }
      // A valid text leaves no tooltip, and the text itself is the assertion's message.
      assertEquals(if (valid) null else "Host port must be a whole number from 0 to 65535", tab.hostPort.toolTipText, text)
    }
  }

  @Test
  fun `shows a banner and keeps port forwarding disabled when kubectl fails`() {
    System.setProperty("kubernetes.cluster", "/nonexistent/cluster.properties")
    val tab = Tab(dataSource("jdbc:postgresql://db:5432/app"), ready = false)
    // The banner shows up once the background load has failed.
    waitUntil { tab.editor.component.all<InlineBanner>().isNotEmpty() }
    val banner = tab.editor.component.all<InlineBanner>().single().all<JLabel>().single()
    assertTrue(banner.text.startsWith("Failed to load Kubernetes data: Can't read the cluster file"), banner.text)

    onEdt { tab.checkBox.doClick() }
    // After a click the checkbox and the context combo both stay disabled.
    assertFalse(tab.checkBox.isEnabled)
    assertFalse(tab.context.isEnabled)
  }

  @Test
  fun `the add-contexts entry reads new contexts and keeps the selection`() {
    val file = cluster("minikube/default/Pod=postgres-0")
    val tab = Tab(dataSource("jdbc:postgresql://db:5432/app"))
    onEdt { tab.checkBox.doClick() }
    // Two items: minikube and the add entry.
    waitUntil { tab.context.itemCount == 2 }
    tab.select(tab.context, tab.context.getItemAt(0))

    file.writeText("minikube/default/Pod=postgres-0\nbeta/b/Pod=z")
    // Picking the add entry rereads the rewritten file, and the selection goes back to minikube at
    // once.
    tab.select(tab.context, KubernetesContextComboBoxModelItem.AddAction)
    assertTrue(contextItem("minikube")(tab.context.selectedItem))
    waitUntil { tab.context.itemCount == 3 }
    // beta is read from the file, and the list is sorted again with the add entry last.
    assertEquals(listOf("beta", "minikube", "Add Contexts…"), tab.contextNames())
  }
}
