// Stand-in for the Kubernetes plug-in's database integration types, not the real classes.
package com.intellij.kubernetes.database

import com.intellij.openapi.project.Project

interface KubernetesDatabaseIntegration {
  fun isDatabaseImage(image: String?): Boolean
  fun createDatabaseDataSource(project: Project, dataSourceConfig: KubernetesPortForwardingDataSourceConfig)
}

enum class KubernetesDatabaseTypes(val driverName: String, val driverId: String, private val imagePrefixes: List<String>) {
  POSTGRESQL("PostgreSQL", "postgresql", listOf("postgres")) {
    override fun urlTemplate(address: String, port: Int) = "jdbc:postgresql://$address:$port/postgres"
  },
  MYSQL("MySQL", "mysql", listOf("mysql", "mariadb")) {
    override fun urlTemplate(address: String, port: Int) = "jdbc:mysql://$address:$port"
  };

  abstract fun urlTemplate(address: String, port: Int): String

  companion object {
    /** The type whose images the image's name (after any registry path) starts with. */
    fun forImage(image: String?): KubernetesDatabaseTypes? {
      val name = image?.substringAfterLast('/') ?: return null
      return entries.find { type -> type.imagePrefixes.any { name.startsWith(it) } }
    }

    fun isDatabaseImage(image: String?) = forImage(image) != null
  }
}

data class KubernetesPortForwardingDataSourceConfig(
  val contextName: String,
  val namespace: String,
  val resourceType: String,
  val resourceName: String,
  val address: String,
  val localPort: Int,
  val containerPort: Int,
  val databaseType: KubernetesDatabaseTypes,
  val credentials: Credentials? = null,
) {
  data class Credentials(val username: String?, val password: String?)
}
