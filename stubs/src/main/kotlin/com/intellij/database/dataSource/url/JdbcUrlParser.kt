// Stand-in for the database tools plug-in's JDBC URL parsers, not the real classes: they parse
// jdbc:<sub>://host[:port][,host[:port]...]/rest, each host of a multi-host URL at its own index.
package com.intellij.database.dataSource.url

import com.intellij.openapi.util.Ref

class JdbcUrlParser(private val subprotocol: String, val parameterNames: List<String>) {
  private val hosts = mutableListOf<Pair<String, String?>>()
  private var rest = ""

  /** A parser holding this URL's hosts and ports, or null when the URL is not of this form. */
  internal fun parse(url: String): JdbcUrlParser? {
    val match = Regex("jdbc:${Regex.escape(subprotocol)}://([^/?;]*)(.*)").matchEntire(url) ?: return null
    return JdbcUrlParser(subprotocol, parameterNames).also { parsed ->
      parsed.rest = match.groupValues[2]
      match.groupValues[1].split(',').mapTo(parsed.hosts) { it.substringBefore(':') to it.substringAfter(':', "").ifEmpty { null } }
    }
  }

  internal val hostsPorts: List<Pair<String, String?>> get() = hosts.toList()

  fun setParameter(name: String, index: Int, value: String) {
    val (host, port) = hosts[index]
    hosts[index] = when (name) {
      "host" -> value to port
      "port" -> host to value
      else -> throw IllegalArgumentException("Unknown parameter $name")
    }
  }

  val urlText: String
    get() = "jdbc:$subprotocol://" + hosts.joinToString(",") { (host, port) -> if (port == null) host else "$host:$port" } + rest
}

object JdbcUrlParserUtil {
  /** The first parser that matches the URL goes into the ref; the result lists its hosts and ports. */
  fun extractHostsPorts(parsers: List<JdbcUrlParser>, url: String, ref: Ref<JdbcUrlParser>): List<Pair<String, String?>> {
    val parsed = parsers.firstNotNullOfOrNull { it.parse(url) } ?: return emptyList()
    ref.set(parsed)
    return parsed.hostsPorts
  }
}
