/*
 * Loads namespaces for a context into the panel by delegating to loadNamespaces.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.kubernetes.api.Context
import kotlinx.coroutines.CoroutineScope

private suspend fun KubernetesPortForwardingPanel.loadNamespacesInScope(scope: CoroutineScope, context: Context) {
  loadNamespaces(context)
}
