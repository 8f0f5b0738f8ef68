// Stand-in for the IDE platform's Disposer, Ref, Key, NlsContexts and registry, not the real classes.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

  fun register(parent: Disposable, child: Disposable) = synchronized(children) {
    children.getOrPut(parent) { mutableListOf() }.add(child)
  }

  /** Disposes the children first, the last registered first, then the object itself. */
  fun dispose(disposable: Disposable) {
    val registered = synchronized(children) { children.remove(disposable) }.orEmpty()
    registered.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

class Ref<T> private constructor(private var value: T?) {
  fun get(): T? = value
  fun set(value: T?) {
    this.value = value
  }

  companion object {
    @JvmStatic
    fun <T> create(): Ref<T> = Ref(null)
  }
}

@Suppress("unused")
class Key<T>(private val name: String)

object NlsContexts {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
  annotation class Tab

  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
  annotation class ProgressTitle
}
