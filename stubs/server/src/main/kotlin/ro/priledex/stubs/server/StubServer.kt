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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    val port: Int get() = http.address.port
    /** The base the app's Retrofit client uses, e.g. http://127.0.0.1:8787/api/. */
    val apiBase: String get() = "http://127.0.0.1:$port/api/"
    val roadBase: String get() = "http://127.0.0.1:$port/roads/"
    private val community = Community()

    fun stop() { http.stop(0); pool.shutdownNow() }

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8")

    private fun json(value: JsonObject, status: Int = 200) = Reply(status, value.toString().toByteArray())

    private fun handle(ex: HttpExchange) {
        val reply = try {
            dispatch(ex)
        } catch (e: HttpError) {
            json(buildJsonObject { put("message", e.message) }, e.status)
        } catch (e: Exception) {
            json(buildJsonObject { put("message", e.toString()) }, 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath.split('/').filter(String::isNotEmpty).map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val body by lazy {
            runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrElse { bad("The body must be a JSON object") }
        }
        fun num(name: String) = query[name]?.let { it.toDoubleOrNull() ?: bad("$name must be a number") }
        fun point(): Geo = Geo(num("lat") ?: bad("lat is required"), num("lon") ?: bad("lon is required")).also { if (it.lat !in -90.0..90.0 || it.lon !in -180.0..180.0) bad("Coordinate out of range") }
        val method = ex.requestMethod
        if (path.size == 2 && path[0] == "downloads" && path[1] == "romania.sqlite.gz" && method == "GET") return Reply(200, Places.index, "application/gzip")
        if (path.size == 2 && path[0] == "roads" && method == "GET") {
            if (!path[1].matches(Regex("[EW]\\d{1,3}_[NS]\\d{1,2}\\.rd5"))) throw HttpError(404, "No road pack ${path[1]}")
            val bytes = Places::class.java.getResourceAsStream("roads/${path[1]}")?.use { it.readBytes() } ?: throw HttpError(404, "No road pack ${path[1]}")
            return Reply(200, bytes, "application/octet-stream")
        }
        if (path.firstOrNull() != "api") throw HttpError(404, "Not found")
        val r = path.drop(1)
        val key = method + " " + r.mapIndexed { i, s -> if (i == 1 && r[0] in setOf("routes", "reports", "shares", "share")) "*" else s }.joinToString("/")
        return when (key) {
            "GET health" -> json(buildJsonObject { put("status", "ok"); put("places", Places.all.size) })
            "POST routes/*" -> json(Routing.routes(r[1], body))
            "GET places/search" -> json(Places.search(query["q"] ?: bad("q is required"), if (query["lat"] != null && query["lon"] != null) point() else null))
            "GET places/reverse" -> json(Places.reverse(point()))
            "GET places/details" -> json(Places.details(query["id"] ?: bad("id is required"), point()))
            "POST places/along-route" -> json(Routing.alongRoute(body))
            "GET charging" -> json(Places.charging(point(), query["connector"]))
            "GET hazards" -> json(Places.hazards(point()))
            "GET reports" -> json(community.nearbyReports(point()))
            "POST reports" -> json(community.report(body), 201)
            "POST reports/*/vote" -> json(community.vote(r[1], body))
            "POST shares" -> json(community.createShare(body), 201)
            "PUT shares/*" -> Reply(204).also { community.updateShare(r[1], body) }
            "DELETE shares/*" -> Reply(204).also { community.stopShare(r[1], ex.requestHeaders.getFirst("x-share-key")) }
            "GET share/*" -> community.sharePage(r[1]).let { (status, html) -> Reply(status, html.toByteArray(), "text/html; charset=utf-8") }
            "POST traffic/probes" -> Reply(204).also { community.probe(body) }
            "GET traffic" -> json(community.traffic(point()))
            "POST transit/journeys" -> json(Transit.journeys(body))
            else -> throw HttpError(404, "No endpoint $key")
        }
    }

    companion object {
        /** Starts on 127.0.0.1; port 0 picks a free port (read it from [port]). */
        fun start(port: Int = 8787): StubServer {
            val pool = Executors.newFixedThreadPool(8) { Thread(it, "priledex-backend").apply { isDaemon = true } }
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val server = StubServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }
    }
}

/** Port from the first argument, else -Dport, else 8787. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8787)
    println("PrileDex backend replacement on ${server.apiBase} (place index /downloads/romania.sqlite.gz, road packs ${server.roadBase})")
    Runtime.getRuntime().addShutdownHook(Thread(server::stop))
    Thread.currentThread().join()
}
