/*
 * Replaces all items of a sorted combo box model with the given values.
 */
package com.intellij.clouds.kubernetes.db

import com.intellij.ui.SortedComboBoxModel

private suspend fun loadItemsInto(model: SortedComboBoxModel<String>, values: List<String>) {
  model.setAll(values)
}
