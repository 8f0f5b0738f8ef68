// Stand-in for the IDE platform's plug-in loading, not the real class: it reads every META-INF/plugin.xml
// on the class path, makes one instance of each implementation class under <extensions> and hands them
// out by type; <registryKey> sets the registry defaults.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginLoader {
  val extensions: List<Any>
  val registryDefaults = mutableMapOf<String, String>()

  init {
    val loaded = mutableListOf<Any>()
    for (url in PluginLoader::class.java.classLoader.getResources("META-INF/plugin.xml")) {
      val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      val blocks = document.getElementsByTagName("extensions")
      for (i in 0 until blocks.length) {
        val children = blocks.item(i).childNodes
        for (j in 0 until children.length) {
          val element = children.item(j) as? Element ?: continue
          if (element.tagName == "registryKey") {
            registryDefaults[element.getAttribute("key")] = element.getAttribute("defaultValue")
          }
          else if (element.hasAttribute("implementation")) {
            loaded += Class.forName(element.getAttribute("implementation")).getDeclaredConstructor().newInstance()
          }
        }
      }
    }
    extensions = loaded
  }

  inline fun <reified T> extensions(): List<T> = extensions.filterIsInstance<T>()
}
