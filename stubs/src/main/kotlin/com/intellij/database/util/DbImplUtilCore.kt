// Stand-in for the database tools plug-in's DbImplUtilCore, not the real class.
package com.intellij.database.util

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbDataSource

object DbImplUtilCore {
  fun getMaybeLocalDataSource(dataSource: DbDataSource?): LocalDataSource? = dataSource as? LocalDataSource
}
