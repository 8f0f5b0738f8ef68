// Stand-in for a Kubernetes cluster, not a real one: a text file, its path in the system property
// kubernetes.cluster, one line a group of resources: context/namespace/Kind=name1,name2.
package com.intellij.kubernetes.api

import java.io.File
import java.io.IOException

internal class ResourceGroup(val context: String, val namespace: String, val kind: String, val names: List<String>)

internal object Cluster {
  /** The groups of the file as it is now; a missing or unreadable file throws a KubectlException. */
  fun read(): List<ResourceGroup> {
    val file = File(System.getProperty("kubernetes.cluster", "example/cluster.properties"))
    val lines = try {
      file.readLines()
    }
    catch (e: IOException) {
      throw KubectlException("Can't read the cluster file $file: ${e.message}")
    }
    return lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.map { line ->
      val parts = line.substringBefore('=', "").trim().split('/')
      if (parts.size != 3) throw KubectlException("Invalid line in $file: $line")
      ResourceGroup(parts[0], parts[1], parts[2], line.substringAfter('=').split(',').map { it.trim() }.filter { it.isNotEmpty() })
    }
  }
}
