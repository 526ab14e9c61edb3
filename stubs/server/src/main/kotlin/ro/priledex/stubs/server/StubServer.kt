// Replacement for the PrileDex backend: the HTTP server (API under /api/, place index under /downloads/, road packs under /roads/).
package ro.priledex.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = http.address.port
    /** The app's API base, e.g. http://127.0.0.1:8787/api/; the place index is at /downloads/romania.sqlite.gz. */
    val apiBase get() = "http://127.0.0.1:$port/api/"
    val roadBase get() = "http://127.0.0.1:$port/roads/"
    private val community = Community()

    fun stop() { http.stop(0); pool.shutdownNow() }

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8")

    private fun json(value: JsonObject, status: Int = 200) = Reply(status, value.toString().toByteArray())

    private fun handle(ex: HttpExchange) {
        val reply = try { dispatch(ex) } catch (e: HttpError) { json(obj("message" to e.message), e.status) } catch (e: Exception) { json(obj("message" to e.toString()), 500) }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val decode = { s: String -> URLDecoder.decode(s, Charsets.UTF_8) }
        val path = ex.requestURI.rawPath.split('/').filter(String::isNotEmpty).map { decode(it.replace("+", "%2B")) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val body by lazy { runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrElse { bad("The body must be a JSON object") } }
        fun num(name: String) = query[name]?.let { it.toDoubleOrNull() ?: bad("$name must be a number") } ?: bad("$name is required")
        fun point() = Geo(num("lat"), num("lon")).also { it.check() }
        val key = ex.requestMethod + " " + path.mapIndexed { i, s -> if (i == 2 && path[1] in setOf("routes", "reports", "shares", "share")) "*" else s }.joinToString("/")
        return when (key) {
            "GET downloads/romania.sqlite.gz" -> Reply(200, Places.index, "application/gzip")
            "GET api/health" -> json(obj("status" to "ok", "places" to Places.all.size))
            "POST api/routes/*" -> json(Routing.routes(path[2], body))
            "GET api/places/search" -> json(Places.search(query["q"] ?: bad("q is required"), if ("lat" in query && "lon" in query) point() else null))
            "GET api/places/reverse" -> json(Places.reverse(point()))
            "GET api/places/details" -> json(Places.details(query["id"] ?: bad("id is required"), point()))
            "POST api/places/along-route" -> json(Routing.alongRoute(body))
            "GET api/charging" -> json(Places.charging(point(), query["connector"]))
            "GET api/hazards" -> json(Places.hazards(point()))
            "GET api/reports" -> json(community.nearbyReports(point()))
            "POST api/reports" -> json(community.report(body), 201)
            "POST api/reports/*/vote" -> json(community.vote(path[2], body))
            "POST api/shares" -> json(community.createShare(body), 201)
            "PUT api/shares/*" -> Reply(204).also { community.updateShare(path[2], body) }
            "DELETE api/shares/*" -> Reply(204).also { community.stopShare(path[2], ex.requestHeaders.getFirst("x-share-key")) }
            "GET api/share/*" -> community.sharePage(path[2]).let { (status, html) -> Reply(status, html.toByteArray(), "text/html; charset=utf-8") }
            "POST api/traffic/probes" -> Reply(204).also { community.probe(body) }
            "GET api/traffic" -> json(community.traffic(point()))
            "POST api/transit/journeys" -> json(Transit.journeys(body))
            else -> {
                // Road packs (E25_N40.rd5 ...) are files of the data folder; the app treats them as opaque.
                val pack = path.getOrNull(1)?.takeIf { ex.requestMethod == "GET" && path.size == 2 && path[0] == "roads" && it.matches(Regex("[EW]\\d{1,3}_[NS]\\d{1,2}\\.rd5")) }
                val bytes = pack?.let { Places::class.java.getResourceAsStream("roads/$it")?.use { s -> s.readBytes() } } ?: throw HttpError(404, "Nothing at $key")
                Reply(200, bytes, "application/octet-stream")
            }
        }
    }

    companion object {
        /** Starts on 127.0.0.1 at the port (0 picks a free one, see [port]). */
        @JvmStatic fun start(port: Int = 8787): StubServer {
            val pool = Executors.newFixedThreadPool(8) { Thread(it, "priledex-backend").apply { isDaemon = true } }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return StubServer(http, pool).also { server -> http.createContext("/", server::handle); http.executor = pool; http.start() }
        }
    }
}

/** Port from the first argument, else -Dport, else 8787. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8787)
    println("PrileDex backend replacement: API ${server.apiBase}, road packs ${server.roadBase}")
    Thread.currentThread().join()
}
