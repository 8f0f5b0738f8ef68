/*
 * Defines the two kinds of combo box entry, a wrapped Kubernetes context or the add-contexts
 * action, each supplying the display text that the renderer shows.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.i18n.KubernetesBundle

sealed interface KubernetesContextComboBoxModelItem {
  val stringPresentation: String

  data class ContextItem(val context: Context) : KubernetesContextComboBoxModelItem {
    override val stringPresentation: String
      get() = context.name
  }

  data object AddAction : KubernetesContextComboBoxModelItem {
    override val stringPresentation: String
      get() = KubernetesBundle.message("group.Kubernetes.AddContexts.text")
  }
}
