// Stand-in for the IDE platform's actions and data keys, not the real classes.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap

class AnActionEvent

abstract class AnAction {
  abstract fun actionPerformed(event: AnActionEvent?)
}

class ActionCallback

class ActionManager private constructor() {
  private val actions = ConcurrentHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  /** Runs the action at once; the component, place and timing are not used here. */
  @Suppress("UNUSED_PARAMETER")
  fun tryToExecute(action: AnAction?, event: AnActionEvent?, component: Component?, place: String?, now: Boolean): ActionCallback {
    action?.actionPerformed(event)
    return ActionCallback()
  }

  companion object {
    private val instance = ActionManager()
    fun getInstance() = instance
  }
}

@Suppress("unused")
class DataKey<T>(private val name: String)

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

/** The host side's data context: the values it was given, by key. */
class MapDataContext(private val values: Map<DataKey<*>, Any>) : DataContext {
  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = values[key] as T?
}
