// Stand-in for the IDE platform's DialogPanel, ValidationInfo and LoadingDecorator, not the real classes.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.awt.Dimension
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.OverlayLayout
import javax.swing.SwingConstants
import javax.swing.Timer
import javax.swing.border.LineBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

/**
 * Holds only a message and a component; the platform's ValidationInfo can also be marked as a
 * warning or allow OK.
 */
class ValidationInfo(val message: String, val component: JComponent?)

class DialogPanel : JPanel(GridBagLayout()) {
  internal val validators = mutableListOf<Pair<JTextComponent, () -> ValidationInfo?>>()

  /** Validates each field on every edit: an error gives it a red border and the message as tooltip. */
  fun registerValidators(parentDisposable: Disposable) {
    for ((field, validate) in validators) {
      val normalBorder = field.border
      val listener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = changedUpdate(e)
        override fun removeUpdate(e: DocumentEvent) = changedUpdate(e)
        override fun changedUpdate(e: DocumentEvent) {
          val info = validate()
          field.border = if (info == null) normalBorder else LineBorder(Color.RED)
          field.toolTipText = info?.message
        }
      }
      field.document.addDocumentListener(listener)
      Disposer.register(parentDisposable) { field.document.removeDocumentListener(listener) }
    }
  }
}

/**
 * Shows only a text label and ignores takeSnapshot, where the platform's decorator shows an
 * animated loading icon.
 */
class LoadingDecorator(content: JComponent, parentDisposable: Disposable, delayMs: Int) {
  private val loadingLabel = JLabel("Loading…", SwingConstants.CENTER).apply {
    isVisible = false
    maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
  }
  private val timer = Timer(delayMs) { loadingLabel.isVisible = true }.apply { isRepeats = false }

  val component: JComponent = object : JPanel() {
    override fun isOptimizedDrawingEnabled() = false
  }.apply {
    layout = OverlayLayout(this)
    add(loadingLabel)
    add(content)
  }

  init {
    Disposer.register(parentDisposable) { timer.stop() }
  }

  /** Shows the loading text over the content once the delay has passed. */
  @Suppress("UNUSED_PARAMETER")
  fun startLoading(takeSnapshot: Boolean) = timer.restart()

  fun stopLoading() {
    timer.stop()
    loadingLabel.isVisible = false
  }
}
