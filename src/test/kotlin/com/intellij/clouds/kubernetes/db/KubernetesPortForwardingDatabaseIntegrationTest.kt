/*
 * Tests KubernetesDatabaseIntegration end to end against the stub database window. One test covers
 * a new data source for a pod: its name, URL, driver, user, stored password and shown tool window,
 * plus a connection that goes through the forwarding. Another shows that an address already in the
 * project reuses the existing data source. A third covers name suffixes and what happens without
 * credentials. The create helper finds the created data source by counting the window list before
 * the call, and every window is disposed after each test.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DatabaseConnectionInterceptor.ProtoConnection
import com.intellij.database.editor.DatabaseEditorHelper
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.view.DatabaseView
import com.intellij.database.view.ui.DataSourceManagerDialog
import com.intellij.kubernetes.database.KubernetesDatabaseIntegration
import com.intellij.kubernetes.database.KubernetesDatabaseTypes
import com.intellij.kubernetes.database.KubernetesPortForwardingDataSourceConfig
import com.intellij.kubernetes.database.KubernetesPortForwardingDataSourceConfig.Credentials
import com.intellij.openapi.extensions.PluginLoader
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Frame
import java.net.Socket
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class KubernetesPortForwardingDatabaseIntegrationTest {
  private val integration = PluginLoader.extensions<KubernetesDatabaseIntegration>().single()
  private val project = Project("integration test")
  private val facade = DbPsiFacade.getInstance(project)

  /**
   * The local port comes before the container port; the container port defaults to 5432 and there
   * are no credentials unless given.
   */
  private fun config(localPort: Int, containerPort: Int = 5432, credentials: Credentials? = null) = KubernetesPortForwardingDataSourceConfig(
    "minikube", "default", "Pod", "postgres-0", "localhost", localPort, containerPort, KubernetesDatabaseTypes.POSTGRESQL, credentials)

  /** The data source whose window the integration opened. */
  private fun create(config: KubernetesPortForwardingDataSourceConfig) =
    DataSourceManagerDialog.opened.size.let { before ->
      integration.createDatabaseDataSource(project, config)
      // single() fails unless the call opened exactly one new window.
      DataSourceManagerDialog.opened.drop(before).single()
    }

  /**
   * Disposes every frame on the EDT so windows from one test don't stay open into the next.
   */
  @AfterEach
  fun closeWindows() = onEdt { Frame.getFrames().forEach { it.dispose() } }

  @Test
  fun `creates a data source for a database pod that connects through port forwarding`() {
    assertTrue(integration.isDatabaseImage("postgres:16"))
    assertTrue(integration.isDatabaseImage("mysql:8"))
    assertFalse(integration.isDatabaseImage("nginx:1.27"))
    cluster("minikube/default/Pod=postgres-0")
    val localPort = freePort()
    // The echo server's port is the container port, so bytes sent to the local port come back
    // through the forwarding.
    val dataSource = create(config(localPort, echoServer(), Credentials("admin", "secret")))

    assertEquals("postgres-0 PostgreSQL", dataSource.name)
    // The URL uses localhost and the local port, with postgres as the database.
    assertEquals("jdbc:postgresql://localhost:$localPort/postgres", dataSource.url)
    assertEquals("postgresql", dataSource.databaseDriver?.id)
    assertEquals("admin", dataSource.username)
    assertEquals("secret", DatabaseCredentialsUi.newUIInstance().loadPassword(dataSource).toString())
    assertEquals(listOf("Database"), ToolWindowManager.getInstance(project).shown)

    val proto = ProtoConnection(project, dataSource, dataSource.url!!)
    assertTrue(runBlocking { PluginLoader.extensions<DatabaseConnectionInterceptor>().single().interceptConnection(proto, false) })
    // The URL stays the same because its host and port already are localhost and the local port.
    assertEquals(dataSource.url, proto.url)
    Socket("localhost", localPort).use {
      it.getOutputStream().write(1)
      assertEquals(1, it.getInputStream().read())
    }
  }

  @Test
  fun `opens the data source already at that address instead of making one`() {
    val existing = dataSource("jdbc:postgresql://localhost:15999/postgres")
    facade.dataSources += existing
    val windows = DataSourceManagerDialog.opened.size
    // Port 15999 matches the existing URL, so no new window opens; the existing data source gets a
    // console, a selection in the view and both tool windows.
    integration.createDatabaseDataSource(project, config(15999))

    assertEquals(windows, DataSourceManagerDialog.opened.size)
    assertSame(existing, DatabaseEditorHelper.openedConsoles.last())
    assertSame(existing, DatabaseView.selected.last())
    assertEquals(listOf("Database", "Services"), ToolWindowManager.getInstance(project).shown)
  }

  @Test
  fun `takes the first free name and stores no credentials that the config lacks`() {
    facade.dataSources += dataSource("jdbc:postgresql://db:1/postgres").apply { name = "postgres-0 PostgreSQL" }
    facade.dataSources += dataSource("jdbc:postgresql://db:2/postgres").apply { name = "postgres-0 PostgreSQL [1]" }
    // The names "postgres-0 PostgreSQL" and "[1]" are taken, so the next free suffix, [2], is
    // used.
    val dataSource = create(config(freePort()))

    assertEquals("postgres-0 PostgreSQL [2]", dataSource.name)
    // Without credentials, neither a user nor a password is stored.
    assertNull(dataSource.username)
    assertNull(DatabaseCredentialsUi.newUIInstance().loadPassword(dataSource))
  }
}
