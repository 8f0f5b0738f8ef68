/*
 * Turns each context/model API event into a refresh of the port forwarding panel.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubernetesApiModelInterface
import com.intellij.kubernetes.splitApi.ApiEvent

/**
 * The event payload is not read here; every event leads to updateState.
 */
private suspend fun KubernetesPortForwardingPanel.handleApiEvent(event: ApiEvent<Map.Entry<Context, KubernetesApiModelInterface>>) {
  updateState()
}
