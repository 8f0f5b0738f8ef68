/*
 * Connects a Kubernetes database workload, reached through a forwarded local port, to the IDE's
 * database tooling. createDatabaseDataSource first looks for a data source whose URL already
 * points at the forwarded address and port; if it finds one, it reveals it in the Database and
 * Services tool windows. Otherwise it builds a new LocalDataSource, stores the port-forwarding
 * settings on it, fills in any credentials and opens the data source dialog. generateUniqueName
 * keeps the new name from clashing with existing ones.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.credentialStore.OneTimeString
import com.intellij.database.access.DatabaseCredentials
import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.dataSource.DatabaseDriverManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.editor.DatabaseEditorHelper
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.view.DatabaseView
import com.intellij.database.view.ui.DataSourceManagerDialog
import com.intellij.kubernetes.database.KubernetesDatabaseIntegration
import com.intellij.kubernetes.database.KubernetesDatabaseTypes
import com.intellij.kubernetes.database.KubernetesPortForwardingDataSourceConfig
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Implementation of KubernetesDatabaseIntegration that uses port forwarding.
 */
class KubernetesPortForwardingDatabaseIntegrationImpl : KubernetesDatabaseIntegration {

  override fun isDatabaseImage(image: String?): Boolean {
    return KubernetesDatabaseTypes.isDatabaseImage(image)
  }

  override fun createDatabaseDataSource(
    project: Project,
    dataSourceConfig: KubernetesPortForwardingDataSourceConfig
  ) {
    val dbPsiFacade = DbPsiFacade.getInstance(project)

    // Check if datasource already exists
    val existingDataSource = dbPsiFacade.dataSources.find { ds ->
      val localDs = DbImplUtilCore.getMaybeLocalDataSource(ds)
      val url = localDs?.url
      // Matching is a plain substring test for "address:localPort" in the URL, so a data source
      // with no local form or no URL never matches.
      url?.contains("${dataSourceConfig.address}:${dataSourceConfig.localPort}") == true
    }

    if (existingDataSource != null) {
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Database")
      toolWindow?.show()
      DatabaseEditorHelper.openConsoleFile(existingDataSource)
      DatabaseView.select(project, listOf(existingDataSource), true)
      val servicesToolWindow = ToolWindowManager.getInstance(project).getToolWindow("Services")
      servicesToolWindow?.show()
    }
    else {
      val dataSource = LocalDataSource()
      val baseName = "${dataSourceConfig.resourceName} ${dataSourceConfig.databaseType.driverName}"
      // Data sources with a null name are dropped and so never count as clashes.
      dataSource.name = generateUniqueName(baseName, dbPsiFacade.dataSources.mapNotNull { it.name })
      dataSource.url = dataSourceConfig.databaseType.urlTemplate(dataSourceConfig.address, dataSourceConfig.localPort)

      // If the driver id is unknown, no driver is assigned here.
      DatabaseDriverManager.getInstance().getDriver(dataSourceConfig.databaseType.driverId)?.let {
        dataSource.databaseDriver = it
      }

      // Ports are stored as strings, and forwarding is enabled from the start.
      val config = KubernetesDBPortForwardingConfig(
        isEnabled = true,
        contextName = dataSourceConfig.contextName,
        namespace = dataSourceConfig.namespace,
        resourceType = dataSourceConfig.resourceType,
        resource = dataSourceConfig.resourceName,
        hostPort = dataSourceConfig.localPort.toString(),
        containerPort = dataSourceConfig.containerPort.toString()
      )
      // The settings are stored before the dialog opens, so the dialog receives a data source that
      // already carries them.
      KubernetesPortForwardingDataSourceOptionProvider().store(dataSource, config)

      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Database")
      toolWindow?.show()
      // Stays null when the config has no credentials, and the dialog then receives null.
      var credentials: DatabaseCredentials? = null

      dataSourceConfig.credentials?.let { credentialsConfig ->
        credentials = DatabaseCredentialsUi.newUIInstance()
        credentialsConfig.username?.let { dataSource.username = it }
        credentialsConfig.password?.let {
          // credentials was assigned just before, inside this same block, so it is non-null here.
          credentials!!.storePassword(dataSource, OneTimeString(it))
        }
      }

      DataSourceManagerDialog.showDialog(dbPsiFacade, dataSource, credentials)
    }
  }

  /**
   * Takes the first free counter from 1, so with existing names "db", "db [1]" and "db [3]" the
   * result for base "db" is "db [2]".
   */
  private fun generateUniqueName(baseName: String, existingNames: List<String>): String {
    if (existingNames.none { it == baseName }) return baseName

    var counter = 1
    while (existingNames.any { it == "$baseName [$counter]" }) {
      counter++
    }

    return "$baseName [$counter]"
  }
}
