/*
 * Runs the one registered DatabaseConnectionInterceptor against a cluster file written by
 * cluster(). Each test stores a port-forwarding config on a data source through the option
 * provider, wraps the data source in a ProtoConnection and calls interceptConnection. It then
 * checks the URL the call left behind, a live round trip through the forwarded port, or the error
 * raised. System properties choose the cluster file and switch the integration flag, so tests set
 * them before intercepting.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DatabaseConnectionInterceptor.ProtoConnection
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.openapi.extensions.PluginLoader
import com.intellij.openapi.project.Project
import java.net.Socket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotSame
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class KubernetesConnectionInterceptorTest {
  private val interceptor = PluginLoader.extensions<DatabaseConnectionInterceptor>().single()
  private val project = Project("interceptor test")

  /**
   * Ports go in as strings, as the config holds them; the config is always enabled here, and tests
   * turn it off with copy.
   */
  private fun config(hostPort: Int, containerPort: Int, namespace: String = "default") = KubernetesDBPortForwardingConfig(
    true, "minikube", namespace, "Pod", "postgres-0", hostPort.toString(), containerPort.toString())

  /**
   * The config is put on the data source before the call because the interceptor is given only the
   * proto; the proto comes back so a test can read its possibly rewritten url.
   */
  private fun intercept(dataSource: LocalDataSource, config: KubernetesDBPortForwardingConfig?): ProtoConnection {
    KubernetesPortForwardingDataSourceOptionProvider().store(dataSource, config)
    return ProtoConnection(project, dataSource, dataSource.url!!).also { runBlocking { interceptor.interceptConnection(it, false) } }
  }

  @Test
  fun `connects every host of the URL through the forwarding to the container port`() {
    cluster("minikube/default/Pod=postgres-0")
    val hostPort = freePort()
    val proto = intercept(dataSource("jdbc:postgresql://db1:5432,db2:5433/app?ssl=false"), config(hostPort, echoServer()))

    // Both hosts, db1:5432 and db2:5433, become localhost at the one host port, and the path and
    // query stay as they were.
    assertEquals("jdbc:postgresql://localhost:$hostPort,localhost:$hostPort/app?ssl=false", proto.url)
    Socket("localhost", hostPort).use {
      it.getOutputStream().write("ping".toByteArray())
      // Closing the output ends the echo server's copy, so readBytes below reaches end of stream
      // instead of blocking.
      it.shutdownOutput()
      assertEquals("ping", it.getInputStream().readBytes().decodeToString())
    }
  }

  @Test
  fun `leaves the URL alone when the flag is off, forwarding is disabled or the provider can't start`() {
    val url = "jdbc:postgresql://db:5432/app"
    cluster("minikube/default/Pod=postgres-0")
    // The flag is cleared in finally, so a failed assertion can't leave the integration off for
    // later tests.
    System.setProperty("kubernetes.db.integration.enabled", "false")
    try {
      assertEquals(url, intercept(dataSource(url), config(freePort(), 5432)).url)
    }
    finally {
      System.clearProperty("kubernetes.db.integration.enabled")
    }
    assertEquals(url, intercept(dataSource(url), config(freePort(), 5432).copy(isEnabled = false)).url)
    // A fresh project follows, so the provider has no forwarding from the earlier steps to reuse
    // and must read the missing cluster file.
    System.setProperty("kubernetes.cluster", "/nonexistent/cluster.properties")
    val proto = ProtoConnection(Project("no cluster"), dataSource(url), url)
    KubernetesPortForwardingDataSourceOptionProvider().store(proto.connectionPoint.dataSource, config(freePort(), 5432))
    // When the forwarding can't start, the call returns false and the URL is left unchanged.
    assertFalse(runBlocking { interceptor.interceptConnection(proto, false) })
    assertEquals(url, proto.url)
  }

  @Test
  fun `names the first blank attribute`() {
    val error = assertFailsWith<IllegalStateException> {
      // Namespace is blank and resource is null; the message names Namespace along with the data
      // source's name.
      intercept(dataSource("jdbc:postgresql://db:5432/app"), config(freePort(), 5432, namespace = " ").copy(resource = null))
    }
    assertEquals("Namespace for kubernetes port forwarding is null or blank in test db", error.message)
  }

  @Test
  fun `reuses a running forwarding and keeps a URL that no parser knows`() {
    cluster("minikube/default/Pod=postgres-0")
    val config = config(freePort(), echoServer())
    val url = "jdbc:sqlite:/tmp/app.db"
    val sqlite = dataSource(url, "sqlite")
    assertEquals(url, intercept(sqlite, config).url)
    // A second connection would fail to listen on the host port if the forwarding were not reused.
    intercept(sqlite, config)
    val provider = KubernetesProviderForDB.getInstance(project)
    // The provider is called on the EDT because its map relies on EDT-only access.
    val first = onEdt { provider.startPortForwardingOrGetExistingProcess(config) }
    assertSame(first, onEdt { provider.startPortForwardingOrGetExistingProcess(config) })

    first.stop()
    // Once the first process is stopped, it is no longer running, so a new one is started in its
    // place.
    val second = onEdt { provider.startPortForwardingOrGetExistingProcess(config) }
    assertNotSame(first, second)
    assertTrue(second.isRunning)
  }
}
