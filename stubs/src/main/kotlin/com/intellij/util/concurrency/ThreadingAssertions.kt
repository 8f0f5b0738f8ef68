// Stand-in for the IDE platform's ThreadingAssertions, not the real class.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the EDT only" }
}
