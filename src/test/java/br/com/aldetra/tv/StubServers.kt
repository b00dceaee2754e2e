package br.com.aldetra.tv

import java.io.File
import java.net.ServerSocket

/** Test helper: starts a stand-in of stubs/ (a Python HTTP server) on a free port of 127.0.0.1 for the whole test run. */
class StubServer(script: String) {
    val port: Int = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port"
    private val process: Process = ProcessBuilder("python3", File("stubs", script).path, "--port", "$port")
        .redirectErrorStream(true).start()

    init {
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready?.startsWith("READY") == true) { "$script did not start: $ready" }
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    companion object {
        val panel: StubServer by lazy { StubServer("xtream_panel.py") }
        val licence: StubServer by lazy { StubServer("license_server.py") }
        const val USER = "demo"
        const val PASSWORD = "demo123"
    }
}
