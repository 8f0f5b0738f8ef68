/*
 * Refreshes the port forwarding panel by delegating to updateState.
 */
package com.intellij.clouds.kubernetes.db

import kotlinx.coroutines.CoroutineScope

private suspend fun KubernetesPortForwardingPanel.updateStateInScope(scope: CoroutineScope) {
  updateState()
}
