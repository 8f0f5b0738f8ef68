// Stand-in for the database tools plug-in's console opening, not the real class: it records the data
// sources that a console was opened on.
package com.intellij.database.editor

import com.intellij.database.psi.DbDataSource

object DatabaseEditorHelper {
  val openedConsoles = mutableListOf<DbDataSource>()

  fun openConsoleFile(dataSource: DbDataSource) {
    openedConsoles += dataSource
    println("Console opened on ${dataSource.name}")
  }
}
