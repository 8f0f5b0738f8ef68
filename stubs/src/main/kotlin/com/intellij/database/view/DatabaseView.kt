// Stand-in for the database tools plug-in's database view, not the real class: it records what it
// was asked to select.
package com.intellij.database.view

import com.intellij.database.psi.DbDataSource
import com.intellij.openapi.project.Project

object DatabaseView {
  val selected = mutableListOf<DbDataSource>()

  @Suppress("UNUSED_PARAMETER")
  fun select(project: Project, elements: List<DbDataSource>, requestFocus: Boolean) {
    selected += elements
    println("Selected in the database view: ${elements.joinToString { it.name }}")
  }
}
