package com.raldelix.app

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Runs stubs/relay as README starts it, on a free port, and keeps the request lines it logs. */
object TestRelay {
    val requests = CopyOnWriteArrayList<String>()
    val baseUrl: String by lazy { start() }

    private fun start(): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/relay/Relay.java", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        val first = lines.readLine() ?: error("relay did not start")
        Thread { lines.forEachLine { requests.add(it) } }.apply { isDaemon = true }.start()
        check(!process.waitFor(0, TimeUnit.MILLISECONDS)) { "relay exited: $first" }
        return first.substringAfter("listening on ").trim()
    }

    fun count(prefix: String) = requests.count { it.startsWith(prefix) }
}
