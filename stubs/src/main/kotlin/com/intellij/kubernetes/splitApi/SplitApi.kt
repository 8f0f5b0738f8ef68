// Stand-in for the Kubernetes plug-in's API events and provider proxy, not the real classes.
package com.intellij.kubernetes.splitApi

import com.intellij.kubernetes.api.KubernetesApiProvider
import com.intellij.kubernetes.api.KubernetesApiProviderInterface
import com.intellij.openapi.project.Project

class ApiEvent<out T>(val value: T)

object KubernetesApiProviderProxy {
  @Suppress("RedundantSuspendModifier")
  suspend fun getInstanceAsync(project: Project): KubernetesApiProviderInterface = KubernetesApiProvider.getInstance(project)
}
