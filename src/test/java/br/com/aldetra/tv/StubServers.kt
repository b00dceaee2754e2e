package br.com.aldetra.tv

import java.io.File
import java.net.ServerSocket

/** Test helper: starts a stand-in of stubs/ (a Python HTTP server) on a free port of 127.0.0.1 for the whole test run. */
class StubServer(script: String, vararg args: String) {
    val port: Int = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port"
    private val process: Process = ProcessBuilder(listOf("python3", File("stubs", script).path, "--port", "$port") + args)
        .redirectErrorStream(true).start()

    /** What the stand-in printed after it started, e.g. one "LICENSE <device>" line per licence request. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        val output = process.inputStream.bufferedReader()
        val ready = output.readLine()
        check(ready?.startsWith("READY") == true) { "$script did not start: $ready" }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread { output.lineSequence().forEach { log += it } }.apply { isDaemon = true }.start()
    }

    companion object {
        val panel: StubServer by lazy { StubServer("xtream_panel.py") }
        val licence: StubServer by lazy { StubServer("license_server.py") }
        const val USER = "demo"
        const val PASSWORD = "demo123"
    }
}
