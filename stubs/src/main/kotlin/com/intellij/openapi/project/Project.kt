// Stand-in for the IDE platform's Project, not the real class: a name, a coroutine scope that is
// cancelled when the project is disposed, and one instance of each service class.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.platform.util.coroutines.childScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class Project(val name: String) : Disposable {
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(name))
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** Made by reflection from a constructor that takes this project and/or a coroutine scope. */
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    val constructor = serviceClass.declaredConstructors.single().apply { isAccessible = true }
    constructor.newInstance(*constructor.parameterTypes.map {
      if (it == Project::class.java) this else coroutineScope.childScope(serviceClass.name)
    }.toTypedArray())
  })

  override fun dispose() = coroutineScope.cancel()
}
