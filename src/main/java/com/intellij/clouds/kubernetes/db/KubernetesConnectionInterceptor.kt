/*
 * Routes a database connection through Kubernetes port forwarding, but only when the registry flag
 * and the data source's forwarding config are both enabled. interceptConnection loads the config
 * and checks it with checkConfig, which throws on the first blank field. It then initialises the
 * Kubernetes API and starts or reuses a forwarding process inside an EDT write action, waiting
 * until forwarding is up. Finally it rewrites every host and port in the JDBC URL to localhost and
 * the config's host port.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DatabaseConnectionPoint
import com.intellij.database.dataSource.url.JdbcUrlParser
import com.intellij.database.dataSource.url.JdbcUrlParserUtil
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.view.execution.wiseWaitForForwardingStart
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.registry.RegistryManager
import java.util.concurrent.CancellationException

class KubernetesConnectionInterceptor : DatabaseConnectionInterceptor, Disposable {
  override suspend fun interceptConnection(proto: DatabaseConnectionInterceptor.ProtoConnection, silent: Boolean): Boolean {
    if (!RegistryManager.getInstance().get("kubernetes.db.integration.enabled").asBoolean()) return false
    val connectionPoint = proto.connectionPoint
    val dataSource = connectionPoint.dataSource
    val config = KubernetesDBPortForwardingConfig.loadConfig(dataSource)
    // Returning false here, or after a failed API init, leaves proto.url unchanged.
    if (!config.isEnabled) return false

    proto.connectionPoint.checkConfig(config)

    try {
      // Initialize Kubernetes API first if necessary
      KubernetesApiProvider.getInstance(proto.project).initIfNecessary()
    } catch (e: Exception) {
      // Cancellation is rethrown so coroutine cancellation still propagates; any other init
      // failure just skips forwarding.
      if (e is CancellationException) throw e
      return false
    }

    val process = edtWriteAction {
      // must be called from EDT write action
      KubernetesProviderForDB.getInstance(proto.project).startPortForwardingOrGetExistingProcess(config)
    }

    process.wiseWaitForForwardingStart()

    val driver = connectionPoint.databaseDriver
    val parserRef = Ref.create<JdbcUrlParser>()
    val parsers = driver?.jdbcUrlParsers ?: emptyList<JdbcUrlParser>()
    val hostsPorts = JdbcUrlParserUtil.extractHostsPorts(parsers, proto.url, parserRef)
    val parser = parserRef.get()
    // With no matching parser the URL stays as it is, yet the method still returns true. For
    // example, a URL with two hosts gets both set to localhost and the host port. hostPort cannot
    // be null here because checkConfig already rejected a blank value.
    if (parser != null) {
      for (i in hostsPorts.indices) {
        parser.setParameter("host", i, "localhost")
        parser.setParameter("port", i, config.hostPort!!)
      }
      proto.url = parser.urlText
    }
    return true
  }

  private fun DatabaseConnectionPoint.checkConfig(config: KubernetesDBPortForwardingConfig) {
    val attributeName = when {
      config.contextName.isNullOrBlank() -> "Context"
      config.namespace.isNullOrBlank() -> "Namespace"
      config.resource.isNullOrBlank() -> "Resource"
      config.resourceType.isNullOrBlank() -> "Resource type"
      config.hostPort.isNullOrBlank() -> "Host port"
      config.containerPort.isNullOrBlank() -> "Container port"
      else -> return
    }
    error("$attributeName for kubernetes port forwarding is null or blank in $name")
  }

  override fun dispose() = Unit
}
