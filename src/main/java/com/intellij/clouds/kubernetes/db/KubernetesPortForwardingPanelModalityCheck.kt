/*
 * Runs a suspending body after checking that the current modality is write-safe; a failed check
 * only logs an error, and the body still runs.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.TransactionGuard

private suspend inline fun <T> checkWriteSafeModality(crossinline body: suspend () -> T): T {
  if (!TransactionGuard.getInstance().isWriteSafeModality(ModalityState.current())) {
    LOG.error("Write safe modality is required")
  }
  return body()
}
