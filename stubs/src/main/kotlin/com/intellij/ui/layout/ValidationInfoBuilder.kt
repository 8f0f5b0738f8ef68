// Stand-in for the IDE platform's ValidationInfoBuilder, not the real class.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

class ValidationInfoBuilder(private val component: JComponent) {
  fun error(message: String) = ValidationInfo(message, component)
}
