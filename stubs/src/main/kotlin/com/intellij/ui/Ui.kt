// Stand-in for the IDE platform's ClientProperty, SortedComboBoxModel, SimpleListCellRenderer and
// InlineBanner, not the real classes.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

object ClientProperty {
  fun <T> put(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)
}

/** A combo box model kept sorted by the comparator; replacing the items keeps the selection. */
open class SortedComboBoxModel<T>(items: Collection<T>, private val comparator: Comparator<in T>) : AbstractListModel<T>(), ComboBoxModel<T> {
  private val items = items.sortedWith(comparator).toMutableList()
  private var selected: Any? = null

  constructor(comparator: Comparator<in T>) : this(emptyList(), comparator)

  fun setAll(newItems: Collection<T>) {
    val removed = items.size
    items.clear()
    if (removed > 0) fireIntervalRemoved(this, 0, removed - 1)
    items += newItems.sortedWith(comparator)
    if (items.isNotEmpty()) fireIntervalAdded(this, 0, items.size - 1)
  }

  override fun getSize() = items.size
  override fun getElementAt(index: Int) = items[index]
  override fun getSelectedItem() = selected

  override fun setSelectedItem(anItem: Any?) {
    if (selected != anItem) {
      selected = anItem
      fireContentsChanged(this, -1, -1)
    }
  }
}

/** A label renderer that clears its text and icon, then lets customize set them. */
abstract class SimpleListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
  abstract fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
    text = null
    icon = null
    isOpaque = true
    background = if (selected) list.selectionBackground else list.background
    foreground = if (selected) list.selectionForeground else list.foreground
    customize(list, value, index, selected, hasFocus)
    if (text.isNullOrEmpty()) text = " "
    return this
  }

  companion object {
    fun <T> create(nullText: String, getText: (T) -> String): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
      override fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean) {
        text = value?.let(getText) ?: nullText
      }
    }
  }
}

/** A panel with a message and a close button that hides it. */
class InlineBanner(message: String) : JPanel(FlowLayout(FlowLayout.LEFT)) {
  /**
   * The message sits in a plain label with no status icon, unlike the platform's InlineBanner,
   * which shows an icon for its status.
   */
  private val label = JLabel(message)
  private val closeButton = JButton("×").apply { addActionListener { this@InlineBanner.isVisible = false } }

  init {
    add(label)
    add(closeButton)
  }

  fun setMessage(message: String) {
    label.text = message
  }

  fun showCloseButton(show: Boolean): InlineBanner = apply { closeButton.isVisible = show }

  override fun addNotify() {
    super.addNotify()
    parent?.revalidate()
  }
}
