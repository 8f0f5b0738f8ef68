// Stand-in for the database tools plug-in's option editor keys, not the real class.
package com.intellij.database.dataSource.ui

import com.intellij.openapi.util.Key

object DbOptionsEditor {
  val CUSTOM_LAYOUT = Key<Boolean>("database.custom.layout")
}
