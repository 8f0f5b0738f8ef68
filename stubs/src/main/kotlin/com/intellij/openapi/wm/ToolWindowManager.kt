// Stand-in for the IDE platform's tool windows, not the real classes: showing one records its id.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

class ToolWindow internal constructor(private val manager: ToolWindowManager, val id: String) {
  fun show() {
    manager.shown += id
    println("Tool window shown: $id")
  }
}

class ToolWindowManager private constructor() {
  /** The ids of the tool windows shown, in order. */
  val shown = mutableListOf<String>()

  fun getToolWindow(id: String): ToolWindow? = ToolWindow(this, id)

  companion object {
    private val managers = mutableMapOf<Project, ToolWindowManager>()
    fun getInstance(project: Project) = synchronized(managers) { managers.getOrPut(project) { ToolWindowManager() } }
  }
}
