/*
 * Coroutine exception handler that reports failures while the panel loads data by showing an
 * inline banner. handleException marks kubectl failures on the panel, then launches on the panel's
 * base scope and switches to the EDT with dialog modality before touching Swing components. A
 * visible banner already in the notifications panel is reused, so repeated failures replace its
 * text rather than stacking new banners.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.kubernetes.api.KubectlException
import com.intellij.kubernetes.i18n.KubernetesBundle
import com.intellij.ui.InlineBanner
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class KubernetesPortForwardingPanelExceptionHandler(key: CoroutineExceptionHandler.Key,
                                                            private val panel: KubernetesPortForwardingPanel) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    if (exception is KubectlException) panel.kubectlFailedToLoad = true
    panel.baseCoroutineScope.launch {
      panel.onEdtWithDialogModality {
        // The text is the load-error prefix followed by the exception message, or a fallback text
        // when that message is null.
        val message = KubernetesBundle.message("Kubernetes.db.data.load.error") + (exception.message
                                                                                   ?: KubernetesBundle.message(
                                                                                     "Kubernetes.db.no.error.message"))
        @Suppress("DialogTitleCapitalization") val notificationsPanel = panel.notificationsPanel
        val banner = notificationsPanel.components.filterIsInstance<InlineBanner>().firstOrNull()?.takeIf { inlineBanner ->
          inlineBanner.isVisible
        }
        if (banner != null) {
          banner.setMessage(message)
        }
        else {
          notificationsPanel.add(InlineBanner(message).apply { showCloseButton(false) })
        }
      }
    }
  }

}
