/*
 * Applies a port forwarding config to the panel through updateSettings.
 */
package com.intellij.clouds.kubernetes.db

private suspend fun KubernetesPortForwardingPanel.updateSettingsAsync(config: KubernetesDBPortForwardingConfig) {
  updateSettings(config)
}
