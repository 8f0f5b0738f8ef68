// Stand-in for the IDE platform's registry, not the real class: a key's value is the system property of
// the same name if set, else the defaultValue that a loaded plugin.xml gives in <registryKey>.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.PluginLoader

class RegistryValue(private val key: String) {
  fun asBoolean(): Boolean = (System.getProperty(key) ?: PluginLoader.registryDefaults[key]).toBoolean()
}

class RegistryManager private constructor() {
  fun get(key: String) = RegistryValue(key)

  companion object {
    private val instance = RegistryManager()
    fun getInstance() = instance
  }
}
