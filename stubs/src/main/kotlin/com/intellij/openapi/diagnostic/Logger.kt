// Stand-in for the IDE platform's Logger, not the real class: it writes to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val log: java.util.logging.Logger) {
  fun debug(message: String) = log.fine(message)
  fun warn(message: String) = log.warning(message)
  fun warn(throwable: Throwable) = log.log(Level.WARNING, throwable.toString(), throwable)
  fun error(message: String) = log.severe(message)

  companion object {
    fun getInstance(type: Class<*>) = Logger(java.util.logging.Logger.getLogger(type.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
