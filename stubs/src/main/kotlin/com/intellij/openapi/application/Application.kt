// Stand-in for the IDE platform's EDT dispatcher, modality states, TransactionGuard and edtWriteAction,
// not the real classes: the EDT is Swing's event dispatch thread and modality adds nothing.
package com.intellij.openapi.application

import java.awt.Component
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

val Dispatchers.EDT: CoroutineContext
  get() = Dispatchers.Swing

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()
    fun any() = NON_MODAL
    fun current() = NON_MODAL
    @Suppress("UNUSED_PARAMETER")
    fun stateForComponent(component: Component) = NON_MODAL
  }
}

@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

class TransactionGuard private constructor() {
  @Suppress("UNUSED_PARAMETER")
  fun isWriteSafeModality(state: ModalityState) = true

  companion object {
    private val instance = TransactionGuard()
    fun getInstance() = instance
  }
}

/** Runs the action on the EDT. */
suspend fun <T> edtWriteAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
