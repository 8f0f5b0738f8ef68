// Stand-in for the IDE platform's UnscaledGaps, not the real class.
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int, val left: Int, val bottom: Int, val right: Int)
