/*
 * Combo box model for choosing a Kubernetes context, where picking the add-action entry runs the
 * add-contexts action instead of selecting it.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.util.concurrency.ThreadingAssertions

internal class KubernetesPortForwardingPanelContextModel : KubernetesContextComboBoxModel() {
  override fun setSelectedItem(anItem: Any?) {
    ThreadingAssertions.assertEventDispatchThread()
    // The add entry is never stored as the selection, because super is not called in this branch.
    if (anItem is KubernetesContextComboBoxModelItem.AddAction) {
      val action = ActionManager.getInstance().getAction("Kubernetes.AddContexts")
      // The trailing !! throws a NullPointerException if tryToExecute returns null.
      ActionManager.getInstance().tryToExecute(
        action,
        null,
        null,
        "db.portforwarding.panel",
        true
      )!!
    }
    else {
      super.setSelectedItem(anItem)
    }
  }
}
