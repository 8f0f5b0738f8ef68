// Stand-in for the database tools plug-in's credential store, not the real classes: it keeps each
// data source's password in memory.
package com.intellij.database.access

import com.intellij.credentialStore.OneTimeString
import com.intellij.database.dataSource.LocalDataSource
import java.util.Collections
import java.util.WeakHashMap

class DatabaseCredentials internal constructor() {
  fun storePassword(dataSource: LocalDataSource, password: OneTimeString) {
    passwords[dataSource] = password
  }

  fun loadPassword(dataSource: LocalDataSource): OneTimeString? = passwords[dataSource]

  private companion object {
    val passwords: MutableMap<LocalDataSource, OneTimeString> = Collections.synchronizedMap(WeakHashMap())
  }
}

object DatabaseCredentialsUi {
  fun newUIInstance() = DatabaseCredentials()
}
