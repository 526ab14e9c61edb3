/*
 * Lazily starts one stub server on port 0, publishes its addresses as system properties, and lets
 * down run code while that server is stopped.
 */
package ro.priledex.app.data

import ro.priledex.stubs.server.StubServer

/** One backend replacement per test JVM; BuildConfig reads its address from these properties. */
object Backend {
    private var running: StubServer? = null
    val server: StubServer
        get() = running ?: StubServer.start(0).also {
            running = it
            System.setProperty("priledex.api", it.apiBase)
            System.setProperty("priledex.roads", it.roadBase)
        }

    /** Runs the block while the backend is unreachable, then serves again on the same port. */
    fun down(block: () -> Unit) {
        val port = server.port
        server.stop()
        // The restart sits in finally, so the same port serves again even if the block throws.
        try { block() } finally { running = StubServer.start(port) }
    }
}
