// Stand-in for the IDE platform's OneTimeString, not the real class.
package com.intellij.credentialStore

class OneTimeString(private val value: String) {
  override fun toString() = value
}
