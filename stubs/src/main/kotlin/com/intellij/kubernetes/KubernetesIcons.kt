// Stand-in for the Kubernetes plug-in's icons, not the real class: a blank placeholder.
package com.intellij.kubernetes

import com.intellij.icons.blankIcon

object KubernetesIcons {
  val Kubernetes_Y = blankIcon()
}
