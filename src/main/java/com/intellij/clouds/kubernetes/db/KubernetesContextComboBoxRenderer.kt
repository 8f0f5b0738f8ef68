/*
 * Draws context combo box entries with the Kubernetes icon, or an add icon for the AddAction
 * entry, and uses each item's stringPresentation as its text.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.icons.AllIcons
import com.intellij.kubernetes.KubernetesIcons
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.ui.SimpleListCellRenderer
import javax.swing.JList

class KubernetesContextComboBoxRenderer : SimpleListCellRenderer<KubernetesContextComboBoxModelItem>() {
  override fun customize(list: JList<out KubernetesContextComboBoxModelItem>,
                         value: KubernetesContextComboBoxModelItem?,
                         index: Int,
                         selected: Boolean,
                         hasFocus: Boolean) {
    // A null value, such as an empty selection, shows a not-configured message and returns before
    // any icon is set.
    if (value == null) {
      text = KubernetesBundle.message("KubernetesConfigurable.context.not.configured")
      return
    }
    icon = when (value) {
      is KubernetesContextComboBoxModelItem.AddAction -> AllIcons.General.Add
      else -> KubernetesIcons.Kubernetes_Y
    }
    text = value.stringPresentation
  }
}
