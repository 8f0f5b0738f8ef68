// The example does the IDE's part: it loads the plug-in through the stand-in platform, opens a project
// and runs each line of its standard input as a command (its arguments, if any, first).
package example

import com.intellij.credentialStore.OneTimeString
import com.intellij.database.access.DatabaseCredentialsUi
import com.intellij.database.dataSource.DatabaseDriverManager
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.view.ui.DataSourceManagerDialog
import com.intellij.kubernetes.database.KubernetesDatabaseIntegration
import com.intellij.kubernetes.database.KubernetesDatabaseTypes
import com.intellij.kubernetes.database.KubernetesPortForwardingDataSourceConfig
import com.intellij.openapi.extensions.PluginLoader
import com.intellij.openapi.project.Project

/**
 * Printed for any line whose first word is not a known command or whose word count falls outside
 * that command's range.
 */
private const val USAGE = """Commands:
  open <name> <jdbc-url> <driver-id> [user [password]]
  create <context> <namespace> <kind> <resource> <image> <container-port> <local-port> [user [password]]"""

fun main(args: Array<String>) {
  // single() throws unless exactly one loaded extension implements KubernetesDatabaseIntegration,
  // so the program stops before reading any command.
  val integration = PluginLoader.extensions<KubernetesDatabaseIntegration>().single()
  val project = Project("example")
  // The arguments, joined by spaces, run as the first command; then standard input is read line by
  // line until readLine returns null at end of input.
  val lines = sequence {
    if (args.isNotEmpty()) yield(args.joinToString(" "))
    yieldAll(generateSequence(::readLine))
  }
  for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
    val words = line.split(Regex("\\s+"))
    when {
      words[0] == "open" && words.size in 4..6 -> {
        val dataSource = LocalDataSource().apply {
          name = words[1]
          url = words[2]
          databaseDriver = DatabaseDriverManager.getInstance().getDriver(words[3])
          username = words.getOrNull(4)
        }
        // Credentials are built only when a sixth word is given; otherwise null goes to the
        // dialog.
        val credentials = words.getOrNull(5)?.let { password ->
          DatabaseCredentialsUi.newUIInstance().apply { storePassword(dataSource, OneTimeString(password)) }
        }
        DataSourceManagerDialog.showDialog(DbPsiFacade.getInstance(project), dataSource, credentials)
      }
      words[0] == "create" && words.size in 8..10 -> {
        val image = words[5]
        if (!integration.isDatabaseImage(image)) {
          println("$image is not a database image")
          // A rejected image skips to the next input line without creating anything.
          continue
        }
        val credentials = words.getOrNull(8)?.let { KubernetesPortForwardingDataSourceConfig.Credentials(it, words.getOrNull(9)) }
        // Word 6 is the container port and word 7 is the local port, so "create ctx ns Pod pg
        // postgres:16 5432 15432" forwards local port 15432 to container port 5432 on localhost.
        integration.createDatabaseDataSource(project, KubernetesPortForwardingDataSourceConfig(
          words[1], words[2], words[3], words[4], "localhost", words[7].toInt(), words[6].toInt(),
          KubernetesDatabaseTypes.forImage(image)!!, credentials))
      }
      else -> println(USAGE)
    }
  }
}
