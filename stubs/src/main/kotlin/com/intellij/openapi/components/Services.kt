// Stand-in for the IDE platform's service annotation and lookup, not the real classes.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

annotation class Service(val value: Level) {
  enum class Level { PROJECT }
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
