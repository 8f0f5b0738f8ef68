// Stand-in for the Kubernetes plug-in's message bundle, not the real class: it reads
// messages/KubernetesBundle.properties from the class path.
package com.intellij.kubernetes.i18n

import java.text.MessageFormat
import java.util.ResourceBundle

object KubernetesBundle {
  private val bundle = ResourceBundle.getBundle("messages.KubernetesBundle")

  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
