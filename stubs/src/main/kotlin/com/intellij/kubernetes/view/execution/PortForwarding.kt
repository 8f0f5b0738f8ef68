// Stand-in for the Kubernetes plug-in's port forwarding, not the real classes: the stand-in cluster runs
// every pod on this machine, so a forwarding listens on the first address at the host port and relays
// each connection to localhost at the container port, until it is stopped.
package com.intellij.kubernetes.view.execution

import com.intellij.kubernetes.api.Cluster
import com.intellij.kubernetes.api.Context
import com.intellij.kubernetes.api.KubectlException
import com.intellij.kubernetes.api.KubernetesEntity
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread
import kotlinx.coroutines.future.await

class KubernetesObjectInfo(val entity: KubernetesEntity<*, *>, val namespace: String, val name: String)

class PortForwarding(val objectInfo: KubernetesObjectInfo, val addresses: List<String>, val ports: List<String>) {
  /** Starts forwarding the first "host:container" port pair; fails when the resource is not in the cluster. */
  fun start(context: Context): PortForwardingProcess {
    val found = Cluster.read().any {
      it.context == context.name && it.namespace == objectInfo.namespace && it.kind == objectInfo.entity.kind && objectInfo.name in it.names
    }
    if (!found) throw KubectlException("${objectInfo.entity.kind} ${objectInfo.namespace}/${objectInfo.name} not found in context ${context.name}")
    val (hostPort, containerPort) = ports.first().split(':').map { it.trim().toInt() }
    return PortForwardingProcess(addresses.first(), hostPort, containerPort)
  }
}

class PortForwardingProcess internal constructor(address: String, hostPort: Int, private val containerPort: Int) {
  private val server = ServerSocket()
  internal val listening = CompletableFuture<Unit>()

  val isRunning get() = !server.isClosed

  init {
    thread(isDaemon = true, name = "port forwarding $address:$hostPort") {
      try {
        server.reuseAddress = true
        server.bind(InetSocketAddress(address, hostPort))
        listening.complete(Unit)
      }
      catch (e: IOException) {
        server.close()
        listening.completeExceptionally(e)
        return@thread
      }
      while (true) {
        val client = try { server.accept() } catch (e: IOException) { break }
        thread(isDaemon = true) { relay(client) }
      }
    }
  }

  private fun relay(client: Socket) {
    client.use {
      val target = try { Socket("localhost", containerPort) } catch (e: IOException) { return }
      target.use {
        val back = thread(isDaemon = true) { pump(target, client) }
        pump(client, target)
        back.join()
      }
    }
  }

  private fun pump(from: Socket, to: Socket) {
    try {
      from.getInputStream().copyTo(to.getOutputStream())
      to.shutdownOutput()
    }
    catch (_: IOException) {
    }
  }

  fun stop() = server.close()
}

/** Returns once the forwarding listens; throws when it could not start. */
suspend fun PortForwardingProcess.wiseWaitForForwardingStart() {
  listening.await()
}
