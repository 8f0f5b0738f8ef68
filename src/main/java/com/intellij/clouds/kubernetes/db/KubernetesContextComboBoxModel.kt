/*
 * Combo box model for Kubernetes contexts that keeps its items sorted by the comparator below, so
 * contexts appear ordered by name with the AddAction entry last.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.kubernetes.api.Context
import com.intellij.ui.SortedComboBoxModel

open class KubernetesContextComboBoxModel : SortedComboBoxModel<KubernetesContextComboBoxModelItem>(
  listOf(KubernetesContextComboBoxModelItem.AddAction),
  KubernetesContextComboBoxModelItemComparator) {

  fun setContexts(contexts: Iterable<Context>) {
    // setAll replaces every item, so AddAction is appended again to keep it in the list after each
    // refresh.
    setAll(contexts.mapTo(ArrayList()) { KubernetesContextComboBoxModelItem.ContextItem(it) } + KubernetesContextComboBoxModelItem.AddAction)
  }
}

/**
 * Orders contexts by name and puts the AddAction entry after them all.
 */
object KubernetesContextComboBoxModelItemComparator : Comparator<KubernetesContextComboBoxModelItem> by compareBy(
  { it is KubernetesContextComboBoxModelItem.AddAction },
  { (it as? KubernetesContextComboBoxModelItem.ContextItem)?.context?.name })
