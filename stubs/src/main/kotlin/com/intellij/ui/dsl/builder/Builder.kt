// Stand-in for the IDE platform's UI DSL, not the real classes: rows of a label and a cell, nested
// panels and gaps, laid out with one GridBagLayout per panel; nothing more is drawn.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.openapi.ui.ValidationInfo
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.ComboBoxModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.border.EmptyBorder
import javax.swing.text.JTextComponent

/**
 * Only AlignX.FILL and AlignY.BOTTOM exist here; the platform's Align also offers left, center,
 * right, top and vertical fill.
 */
sealed interface Align
sealed interface AlignX : Align {
  object FILL : AlignX
}
sealed interface AlignY : Align {
  object BOTTOM : AlignY
}

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, it).init() }

class Panel internal constructor(private val container: JPanel, internal val root: DialogPanel) {
  private var rows = 0

  internal fun add(component: Component, x: Int, y: Int, width: Int) = container.add(component, GridBagConstraints().apply {
    gridx = x
    gridy = y
    gridwidth = width
    anchor = GridBagConstraints.WEST
    insets = Insets(2, 2, 2, 2)
  })

  fun row(label: String? = null, init: Row.() -> Unit): Row = Row(this, rows++, label).apply(init)

  fun panel(init: Panel.() -> Unit): Panel {
    val inner = JPanel(GridBagLayout())
    add(inner, 0, rows++, 2)
    Cell(inner).align(AlignX.FILL)
    return Panel(inner, root).apply(init)
  }

  /**
   * The gaps become an empty border in raw pixels, with no HiDPI scaling, while the platform
   * scales UnscaledGaps.
   */
  fun customize(gaps: UnscaledGaps) {
    container.border = EmptyBorder(gaps.top, gaps.left, gaps.bottom, gaps.right)
  }

  /** Enables or disables every component of this panel, nested panels included. */
  fun enabled(isEnabled: Boolean): Panel = apply { setEnabled(container, isEnabled) }

  private fun setEnabled(parent: JPanel, isEnabled: Boolean) {
    for (component in parent.components) {
      component.isEnabled = isEnabled
      if (component is JPanel) setEnabled(component, isEnabled)
    }
  }
}

class Row internal constructor(private val parent: Panel, private val index: Int, label: String?) {
  private val cells = mutableListOf<Cell<*>>()
  private val firstColumn = if (label == null) 0 else 1

  init {
    if (label != null) parent.add(JLabel(label), 0, index, 1)
  }

  fun <T : JComponent> cell(component: T): Cell<T> {
    parent.add(component, firstColumn + cells.size, index, 2 - firstColumn)
    return Cell(component, parent.root).also { cells += it }
  }

  fun checkBox(text: String) = cell(JCheckBox(text))

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T>? = null) =
    cell(JComboBox(model).apply { if (renderer != null) this.renderer = renderer })

  fun textField() = cell(JTextField(10))

  /** The row takes the height that the panel has to spare. */
  fun resizableRow(): Row = apply { cells.forEach { cell -> cell.constrain { weighty = 1.0 } } }
}

class Cell<T : JComponent> internal constructor(val component: T, private val root: DialogPanel? = null) {
  internal fun constrain(change: GridBagConstraints.() -> Unit) {
    val layout = component.parent.layout as GridBagLayout
    layout.setConstraints(component, layout.getConstraints(component).apply(change))
  }

  fun align(align: Align): Cell<T> = apply {
    constrain {
      when (align) {
        AlignX.FILL -> {
          fill = if (fill == GridBagConstraints.VERTICAL) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
          weightx = 1.0
        }
        AlignY.BOTTOM -> anchor = GridBagConstraints.SOUTH
      }
    }
  }

  fun applyToComponent(change: T.() -> Unit): Cell<T> = apply { component.change() }

  /** Calls the listener on every change of the selection, also one made by code. */
  fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
    when (val c = component) {
      is JCheckBox -> c.addItemListener { listener(component) }
      is JComboBox<*> -> c.addActionListener { listener(component) }
    }
  }

  /**
   * This works only on text components, where the platform's version also watches other inputs
   * such as combo boxes and check boxes.
   */
  fun validationOnInput(validate: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
    root!!.validators += (component as JTextComponent) to { ValidationInfoBuilder(component).validate(component) }
  }
}
