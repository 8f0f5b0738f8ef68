// Stand-in for the IDE platform's Disposable, not the real class.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
