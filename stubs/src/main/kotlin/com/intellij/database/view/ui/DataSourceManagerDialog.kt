// Stand-in for the database tools plug-in's data source window, not the real class: a tab for each
// applicable option provider, Apply, and Test Connection through the registered interceptors.
package com.intellij.database.view.ui

import com.intellij.database.access.DatabaseCredentials
import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.dataSource.AbstractDatabaseConfigurable
import com.intellij.database.dataSource.DataSourceConfigurable
import com.intellij.database.dataSource.DatabaseConnectionInterceptor
import com.intellij.database.dataSource.DbOptionProvider.EditorDesc
import com.intellij.database.dataSource.DbOptionProvider.LocalDataSourceOptionProvider
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.MapDataContext
import com.intellij.openapi.extensions.PluginLoader
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.sql.DriverManager
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class DataSourceManagerDialog private constructor(
  private val facade: DbPsiFacade,
  private val dataSource: LocalDataSource,
  private val credentials: DatabaseCredentials,
) {
  private class Tab<T>(val provider: LocalDataSourceOptionProvider<T>, val editor: EditorDesc<T?>) {
    fun store(target: LocalDataSource) = provider.store(target, editor.supplier.get())
  }

  private val configurable = DataSourceConfigurable()
  private val frame = JFrame(dataSource.name)
  private val result = JTextArea(3, 50).apply { isEditable = false }
  private val tabs = PluginLoader.extensions<LocalDataSourceOptionProvider<*>>()
    .filter { it.isApplicable(facade.project, dataSource) }
    .map { tab(it) }

  private fun <T> tab(provider: LocalDataSourceOptionProvider<T>): Tab<T> {
    val context = MapDataContext(mapOf(CommonDataKeys.PROJECT to facade.project, AbstractDatabaseConfigurable.CONFIGURABLE to configurable))
    return Tab(provider, provider.getEditor(dataSource, context))
  }

  init {
    val tabbedPane = JTabbedPane()
    tabs.forEach { tabbedPane.addTab(it.provider.getDisplayName(), it.editor.component) }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(JButton("Test Connection").apply { addActionListener { testConnection() } })
      add(JButton("Apply").apply { addActionListener { apply() } })
    }
    frame.contentPane.add(tabbedPane, BorderLayout.CENTER)
    frame.contentPane.add(JPanel(BorderLayout()).apply {
      add(result, BorderLayout.CENTER)
      add(buttons, BorderLayout.SOUTH)
    }, BorderLayout.SOUTH)
    frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    frame.addWindowListener(object : WindowAdapter() {
      override fun windowClosed(e: WindowEvent) = Disposer.dispose(configurable)
    })
    frame.setSize(640, 480)
    frame.isVisible = true
  }

  private fun apply() {
    tabs.forEach { it.store(dataSource) }
    if (dataSource !in facade.dataSources) facade.dataSources += dataSource
    result.text = "Applied to ${dataSource.name}"
  }

  /** Connects with the tabs' current values, through every registered interceptor. */
  private fun testConnection() {
    val original = dataSource
    val probe = LocalDataSource().apply {
      name = original.name
      url = original.url
      username = original.username
      databaseDriver = original.databaseDriver
      additionalProperties += original.additionalProperties
    }
    tabs.forEach { it.store(probe) }
    val password = credentials.loadPassword(dataSource)?.toString()
    result.text = "Connecting…"
    facade.project.coroutineScope.launch {
      val proto = DatabaseConnectionInterceptor.ProtoConnection(facade.project, probe, probe.url.orEmpty())
      val text = try {
        PluginLoader.extensions<DatabaseConnectionInterceptor>().forEach { it.interceptConnection(proto, false) }
        // The connection goes straight through java.sql.DriverManager, so the driver has to be on
        // this program's classpath, unlike the IDE, which loads driver files itself.
        DriverManager.getConnection(proto.url, probe.username, password).use {
          "Connected to ${proto.url}\n${it.metaData.databaseProductName} ${it.metaData.databaseProductVersion}"
        }
      }
      catch (e: Exception) {
        "Failed to connect to ${proto.url}\n$e"
      }
      withContext(Dispatchers.Swing) { result.text = text }
    }
  }

  companion object {
    /** The data sources that a window was opened for, in order. */
    val opened = mutableListOf<LocalDataSource>()

    fun showDialog(facade: DbPsiFacade, dataSource: LocalDataSource, credentials: DatabaseCredentials?) {
      // This stub also records the data source in opened and prints a line, which the real dialog
      // doesn't do.
      opened += dataSource
      println("Data source window opened for ${dataSource.name}")
      val open = { DataSourceManagerDialog(facade, dataSource, credentials ?: DatabaseCredentialsUi.newUIInstance()) }
      if (SwingUtilities.isEventDispatchThread()) open() else SwingUtilities.invokeAndWait { open() }
    }
  }
}
