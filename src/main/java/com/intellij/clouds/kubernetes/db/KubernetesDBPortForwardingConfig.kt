/*
 * Holds one data source's Kubernetes port-forwarding settings as nullable strings plus an enabled
 * flag, which loadConfig builds from the data source's additional properties. findMatchingContext
 * looks up contextName among the project's known contexts, and getEntity turns resourceType into a
 * kind. asPortForwarding joins that kind with the namespace, the resource and the two ports into a
 * forward bound to localhost.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.view.execution.KubernetesObjectInfo
import com.intellij.kubernetes.view.execution.PortForwarding
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

data class KubernetesDBPortForwardingConfig(
  val isEnabled: Boolean = false,
  val contextName: String? = null,
  val namespace: String? = null,
  val resourceType: String? = null,
  val resource: String? = null,
  val hostPort: String? = null,
  val containerPort: String? = null,
) {
  fun findMatchingContext(project: Project): Context? {
    val api = KubernetesApiProvider.getInstance(project)
    // Exact name match; when nothing matches it logs a warning and returns null.
    val context = api.existingContexts.find { it.name == contextName }
    if (context == null) {
      Logger.getInstance(KubernetesDBPortForwardingConfig::class.java).warn("Can't find context: $contextName")
    }
    return context
  }

  fun getEntity(): KubernetesEntity<*, *>? {
    // Null when resourceType is unset.
    return resourceType?.let { KubernetesEntity.findByKind(it) }
  }

  fun asPortForwarding(): PortForwarding {
    // Every field except isEnabled must be set, or a !! throws NullPointerException; hostPort
    // "15432" and containerPort "5432" give the mapping "15432:5432".
    return PortForwarding(
      KubernetesObjectInfo(
        getEntity()!!, namespace!!, resource!!
      ),
      listOf("localhost"),
      listOf("${hostPort!!}:${containerPort!!}")
    )
  }

  companion object {
    fun loadConfig(dataSource: LocalDataSource): KubernetesDBPortForwardingConfig {
      // A missing property reads as false, since only a case-insensitive "true" converts to true.
      val enabled = dataSource.getAdditionalProperty(K8_DB_ENABLED).toBoolean()
      return KubernetesDBPortForwardingConfig(
        enabled,
        dataSource.getAdditionalProperty(K8_DB_CONTEXT),
        dataSource.getAdditionalProperty(K8_DB_NAMESPACE),
        dataSource.getAdditionalProperty(K8_DB_RESOURCE_TYPE),
        dataSource.getAdditionalProperty(K8_DB_RESOURCE),
        dataSource.getAdditionalProperty(K8_DB_HOST_PORT),
        dataSource.getAdditionalProperty(K8_DB_CONTAINER_PORT)

      )
    }
  }
}
