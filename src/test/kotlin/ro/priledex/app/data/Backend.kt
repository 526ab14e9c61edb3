package ro.priledex.app.data

import ro.priledex.stubs.server.StubServer

/** One backend replacement per test JVM; BuildConfig reads its address from these properties. */
object Backend {
    val server: StubServer by lazy {
        StubServer.start(0).also {
            System.setProperty("priledex.api", it.apiBase)
            System.setProperty("priledex.roads", it.roadBase)
        }
    }
}
