// Stand-in for the database tools plug-in's data source list, not the real classes.
package com.intellij.database.psi

import com.intellij.openapi.project.Project

interface DbDataSource {
  val name: String
}

class DbPsiFacade private constructor(val project: Project) {
  /** The project's data sources. */
  val dataSources: MutableList<DbDataSource> = java.util.concurrent.CopyOnWriteArrayList()

  companion object {
    private val facades = mutableMapOf<Project, DbPsiFacade>()
    fun getInstance(project: Project) = synchronized(facades) { facades.getOrPut(project) { DbPsiFacade(project) } }
  }
}
