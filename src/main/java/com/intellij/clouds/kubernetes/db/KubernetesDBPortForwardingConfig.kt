package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesEntity
import com.intellij.kubernetes.view.execution.KubernetesObjectInfo
import com.intellij.kubernetes.view.execution.PortForwarding
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

/**
 * Each field mirrors one additional property of the data source, written by store in
 * KubernetesPortForwardingDataSourceOptionProvider.
 */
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
    val context = api.existingContexts.find { it.name == contextName }
    if (context == null) {
      Logger.getInstance(KubernetesDBPortForwardingConfig::class.java).warn("Can't find context: $contextName")
    }
    return context
  }

  fun getEntity(): KubernetesEntity<*, *>? {
    return resourceType?.let { KubernetesEntity.findByKind(it) }
  }

  /**
   * Requires namespace, a resource type that resolves to an entity, resource and both ports, since
   * any null throws NullPointerException. A hostPort of "15432" and a containerPort of "5432" give
   * the mapping "15432:5432", bound to localhost only.
   */
  fun asPortForwarding(): PortForwarding {
    val forwardNamespace = this.namespace!!
    val entity = getEntity()!!
    val forwardResource = this.resource!!
    return PortForwarding(
      KubernetesObjectInfo(
        entity, forwardNamespace, forwardResource
      ),
      listOf("localhost"),
      listOf("${hostPort!!}:${containerPort!!}")
    )
  }

  companion object {
    /**
     * These keys must stay equal to the K8_DB_* constants that store writes, or saved settings are
     * not read back.
     */
    fun loadConfig(dataSource: LocalDataSource): KubernetesDBPortForwardingConfig {
      // String?.toBoolean() is true only for "true" in any case, so a missing property means
      // disabled.
      val enabled = dataSource.getAdditionalProperty("com.intellij.clouds.kubernetes.db.enabled").toBoolean()
      return KubernetesDBPortForwardingConfig(
        enabled,
        dataSource.getAdditionalProperty("com.intellij.clouds.kubernetes.db.context"),
        dataSource.getAdditionalProperty("com.intellij.clouds.kubernetes.db.namespace"),
        dataSource.getAdditionalProperty("com.intellij.clouds.kubernetes.db.resource.type"),
        dataSource.getAdditionalProperty("com.intellij.clouds.kubernetes.db.resource"),
        dataSource.getAdditionalProperty("com.intellij.clouds.kubernetes.db.host.port"),
        dataSource.getAdditionalProperty("com.intellij.clouds.kubernetes.db.container.port")

      )
    }
  }
}
