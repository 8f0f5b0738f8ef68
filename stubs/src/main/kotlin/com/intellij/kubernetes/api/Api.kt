// Stand-in for the Kubernetes plug-in's API: contexts, entities, the API provider and kubectl, not the
// real classes. Everything is read from the cluster file.
package com.intellij.kubernetes.api

import com.intellij.kubernetes.splitApi.ApiEvent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import io.kubernetes.client.common.KubernetesListObject
import io.kubernetes.client.common.KubernetesObject
import io.kubernetes.client.openapi.models.*
import java.util.AbstractMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext

class KubectlException(message: String) : Exception(message)

data class Context(val name: String, val cluster: String?, val namespace: String?, val user: String?)

sealed class KubernetesEntity<T : KubernetesObject, L : KubernetesListObject>(
  val kind: String,
  private val newObject: (V1ObjectMeta) -> T,
  private val newList: (List<T>) -> L,
) {
  val displayableKind get() = kind

  /**
   * Each object built here carries only its name in metadata, with no namespace, labels, spec or
   * status, unlike objects that kubectl lists from a real API server.
   */
  internal fun listOf(names: List<String>): L = newList(names.map { newObject(V1ObjectMeta().name(it)) })

  object Deployment : KubernetesEntity<V1Deployment, V1DeploymentList>("Deployment", { V1Deployment().metadata(it) }, { V1DeploymentList().items(it) })
  object Pod : KubernetesEntity<V1Pod, V1PodList>("Pod", { V1Pod().metadata(it) }, { V1PodList().items(it) })
  object ReplicaSet : KubernetesEntity<V1ReplicaSet, V1ReplicaSetList>("ReplicaSet", { V1ReplicaSet().metadata(it) }, { V1ReplicaSetList().items(it) })
  object Service : KubernetesEntity<V1Service, V1ServiceList>("Service", { V1Service().metadata(it) }, { V1ServiceList().items(it) })
  object StatefulSet : KubernetesEntity<V1StatefulSet, V1StatefulSetList>("StatefulSet", { V1StatefulSet().metadata(it) }, { V1StatefulSetList().items(it) })
  object Namespace : KubernetesEntity<V1Namespace, V1NamespaceList>("Namespace", { V1Namespace().metadata(it) }, { V1NamespaceList().items(it) })

  companion object {
    fun findByKind(kind: String): KubernetesEntity<*, *>? =
      kotlin.collections.listOf(Deployment, Pod, ReplicaSet, Service, StatefulSet, Namespace).find { it.kind == kind }
  }
}

interface KubernetesApiModelInterface

interface KubernetesApiProviderInterface {
  val initialized: Boolean
  val errorMessage: String?
  val existingContexts: List<Context>
  suspend fun awaitStateConfigured()
}

class KubernetesApiProvider private constructor() : KubernetesApiProviderInterface {
  @Volatile override var initialized = false
    private set
  @Volatile override var errorMessage: String? = null
    private set
  @Volatile override var existingContexts: List<Context> = emptyList()
    private set
  private val model = object : KubernetesApiModelInterface {}

  /** Emits an event for each context that was added or removed. */
  val contextChanged = MutableSharedFlow<ApiEvent<Map.Entry<Context, KubernetesApiModelInterface>>>(extraBufferCapacity = 64)

  fun initIfNecessary() {
    if (!initialized) reload()
  }

  override suspend fun awaitStateConfigured() = withContext(Dispatchers.IO) { initIfNecessary() }

  @Synchronized
  private fun reload() {
    val contexts = try {
      // Each context uses its own name as cluster and user and has no namespace, whereas a
      // kubeconfig context names its own cluster, user and optional namespace.
      Cluster.read().map { it.context }.distinct().map { Context(it, it, null, it) }
    }
    catch (e: KubectlException) {
      errorMessage = e.message
      throw e
    }
    val changed = (contexts - existingContexts.toSet()) + (existingContexts - contexts.toSet())
    existingContexts = contexts
    errorMessage = null
    initialized = true
    changed.forEach { contextChanged.tryEmit(ApiEvent(AbstractMap.SimpleEntry(it, model))) }
  }

  companion object {
    private val providers = ConcurrentHashMap<Project, KubernetesApiProvider>()

    init {
      ActionManager.getInstance().registerAction("Kubernetes.AddContexts", object : AnAction() {
        override fun actionPerformed(event: AnActionEvent?) = providers.values.forEach { runCatching { it.reload() } }
      })
    }

    fun getInstance(project: Project): KubernetesApiProvider = providers.computeIfAbsent(project) { KubernetesApiProvider() }
  }
}

class KubectlExecutor private constructor() {
  /** The cluster file's objects of that kind in that namespace; namespaces are the context's own. */
  fun list(context: Context, entity: KubernetesEntity<*, *>, namespace: String?): KubernetesListObject {
    val groups = Cluster.read().filter { it.context == context.name }
    if (groups.isEmpty()) throw KubectlException("error: context \"${context.name}\" does not exist")
    val names = if (entity == KubernetesEntity.Namespace) groups.map { it.namespace }.distinct()
    else groups.filter { (namespace == null || it.namespace == namespace) && it.kind == entity.kind }.flatMap { it.names }
    return entity.listOf(names)
  }

  companion object {
    private val instance = KubectlExecutor()

    @Suppress("UNUSED_PARAMETER", "RedundantSuspendModifier")
    suspend fun getInstanceAsync(project: Project) = instance
  }
}
