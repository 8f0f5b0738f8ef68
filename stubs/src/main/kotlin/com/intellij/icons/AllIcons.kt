// Stand-in for the IDE platform's icons, not the real class: blank 16x16 placeholders.
package com.intellij.icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

fun blankIcon(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

object AllIcons {
  object General {
    val Add = blankIcon()
  }
}
