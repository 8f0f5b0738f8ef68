// Stand-in for the IDE platform's EDT helper, not the real class.
package com.intellij.util.ui

import javax.swing.SwingUtilities

object EDT {
  fun isCurrentThreadEdt() = SwingUtilities.isEventDispatchThread()
}
