package com.intellij.clouds.kubernetes.db

import com.intellij.database.dataSource.DatabaseDriverManager
import com.intellij.database.dataSource.LocalDataSource
import java.awt.Component
import java.awt.Container
import java.io.File
import java.net.ServerSocket
import javax.swing.JComboBox
import javax.swing.SwingUtilities
import kotlin.concurrent.thread

/** Writes a cluster file and points the kubernetes.cluster setting at it. */
fun cluster(vararg lines: String): File = File.createTempFile("cluster", ".properties").apply {
  deleteOnExit()
  writeText(lines.joinToString("\n"))
  System.setProperty("kubernetes.cluster", path)
}

fun dataSource(url: String, driverId: String = "postgresql") = LocalDataSource().apply {
  name = "test db"
  this.url = url
  databaseDriver = DatabaseDriverManager.getInstance().getDriver(driverId)
}

fun <T> onEdt(block: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return block()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}

fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!onEdt(condition)) {
    check(System.currentTimeMillis() < deadline) { "Timed out waiting" }
    Thread.sleep(20)
  }
}

/** The components of that type under the container, in order, not looking inside combo boxes. */
inline fun <reified T : Component> Container.all(): List<T> = descendants().filterIsInstance<T>()

fun Container.descendants(): List<Component> = components.flatMap {
  listOf(it) + if (it is Container && it !is JComboBox<*>) it.descendants() else emptyList()
}

fun JComboBox<*>.items() = (0 until itemCount).map { getItemAt(it) }

/** A stand-in database at a free port of this machine: it sends back what it reads. */
fun echoServer(): Int {
  val server = ServerSocket(0)
  thread(isDaemon = true) {
    while (true) {
      val socket = server.accept()
      thread(isDaemon = true) { socket.use { it.getInputStream().copyTo(it.getOutputStream()) } }
    }
  }
  return server.localPort
}

fun freePort() = ServerSocket(0).use { it.localPort }
