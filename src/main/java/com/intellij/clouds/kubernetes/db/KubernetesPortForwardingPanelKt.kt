package com.intellij.clouds.kubernetes.db

import com.intellij.openapi.diagnostic.logger

/**
 * Shared logger for this package, keyed to the panel class.
 */
internal val LOG = logger<KubernetesPortForwardingPanel>()
private const val DUMMY_CONTEXT = "<a dummy context while loading, please await the `updateSettingsJob`>"
