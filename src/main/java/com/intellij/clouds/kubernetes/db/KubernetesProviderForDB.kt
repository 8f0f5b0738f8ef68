package com.intellij.clouds.kubernetes.db

import com.intellij.kubernetes.api.KubectlException
import com.intellij.kubernetes.view.execution.PortForwardingProcess
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Keeps the port forwardings started for data sources, one per config, so that connecting again
 * reuses the forwarding while it still runs.
 */
@Service(Service.Level.PROJECT)
class KubernetesProviderForDB(private val project: Project) {
  private val processes = HashMap<KubernetesDBPortForwardingConfig, PortForwardingProcess>()

  // Called from an EDT write action only, so the map needs no lock.
  fun startPortForwardingOrGetExistingProcess(config: KubernetesDBPortForwardingConfig): PortForwardingProcess {
    processes[config]?.takeIf { it.isRunning }?.let { return it }
    val context = config.findMatchingContext(project) ?: throw KubectlException("Can't find context: ${config.contextName}")
    return config.asPortForwarding().start(context).also { processes[config] = it }
  }

  companion object {
    fun getInstance(project: Project): KubernetesProviderForDB = project.service()
  }
}
