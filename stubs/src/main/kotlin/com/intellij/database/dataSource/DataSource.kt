// Stand-in for the database tools plug-in's data sources, drivers, connection interceptors and option
// providers, not the real classes.
package com.intellij.database.dataSource

import com.intellij.database.dataSource.url.JdbcUrlParser
import com.intellij.database.psi.DbDataSource
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import java.util.function.Consumer
import java.util.function.Supplier
import javax.swing.JComponent

interface DatabaseConnectionPoint {
  val dataSource: LocalDataSource
  val databaseDriver: DatabaseDriver?
  val name: String
}

class LocalDataSource : DatabaseConnectionPoint, DbDataSource {
  override var name = ""
  var url: String? = null
  var username: String? = null
  override var databaseDriver: DatabaseDriver? = null
  internal val additionalProperties = mutableMapOf<String, String>()

  override val dataSource get() = this

  fun getAdditionalProperty(key: String): String? = additionalProperties[key]

  /** A null value removes the property. */
  fun setAdditionalProperty(key: String, value: String?) {
    if (value == null) additionalProperties.remove(key) else additionalProperties[key] = value
  }
}

class DatabaseDriver(val id: String, val jdbcUrlParsers: List<JdbcUrlParser>)

class DatabaseDriverManager private constructor() {
  /**
   * This stub knows only three drivers, postgresql, mysql and sqlite, each with one parser; the
   * real manager offers many more.
   */
  private val drivers = listOf(
    DatabaseDriver("postgresql", listOf(JdbcUrlParser("postgresql", listOf("host", "port", "database")))),
    DatabaseDriver("mysql", listOf(JdbcUrlParser("mysql", listOf("host", "port", "database")))),
    DatabaseDriver("sqlite", listOf(JdbcUrlParser("sqlite", listOf("file")))),
  )

  fun getDriver(id: String): DatabaseDriver? = drivers.find { it.id == id }

  companion object {
    private val instance = DatabaseDriverManager()
    fun getInstance() = instance
  }
}

interface DatabaseConnectionInterceptor {
  suspend fun interceptConnection(proto: ProtoConnection, silent: Boolean): Boolean

  class ProtoConnection(val project: Project, val connectionPoint: DatabaseConnectionPoint, var url: String)
}

open class DataSourceConfigurable : Disposable {
  override fun dispose() = Unit
}

object AbstractDatabaseConfigurable {
  val CONFIGURABLE = DataKey<Any>("database.configurable")
}

interface DbOptionProvider {
  class EditorDesc<T>(val component: JComponent, val consumer: Consumer<T & Any>, val supplier: Supplier<T>)

  enum class UiLocation { NEW_TAB }

  abstract class LocalDataSourceOptionProvider<T> {
    abstract fun isApplicable(project: Project?, target: LocalDataSource): Boolean
    abstract fun getDisplayName(): String
    abstract fun getDescription(): String
    abstract fun load(target: LocalDataSource?): T?
    abstract fun store(target: LocalDataSource, value: T?)
    abstract fun getEditor(target: LocalDataSource, dataContext: DataContext): EditorDesc<T?>
    abstract fun getLocation(): UiLocation
  }
}
