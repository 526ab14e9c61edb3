// Replacement for the PrileDex backend: road reports and votes, drive shares and their page, traffic probes grouped into area observations.
package ro.priledex.stubs.server

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject

class Community {
    private class Report(val id: String, val category: String, val at: Geo, val created: Long, var expires: Long, val heading: Double?) {
        var status = "community-unverified"; var confirmations = 0; val voters = mutableSetOf<String>()
        fun json() = obj("id" to id, "category" to category, "coordinate" to at, "createdAtMillis" to created, "expiresAtMillis" to expires,
            "status" to status, "confirmations" to confirmations, "headingDegrees" to heading, "source" to "community")
    }
    private class Share(val read: String, val write: String, var snapshot: JsonObject, var updated: Long, var expires: Long, var stopped: Boolean = false)
    private class Probe(val client: String, val at: Geo, val kph: Double, val time: Long)

    private val reports = mutableMapOf<String, Report>()
    private val shares = mutableMapOf<String, Share>()
    private val probes = mutableListOf<Probe>()
    private val random = SecureRandom()
    private fun now() = System.currentTimeMillis()

    /** Minutes a report of each category is shown; a "there" vote restarts it. */
    private val lifetime = mapOf("police" to 60, "traffic" to 30, "crash" to 90, "closure" to 240, "hazard" to 60)

    @Synchronized fun nearbyReports(at: Geo) = obj("reports" to reports.values.filter { it.expires > now() && it.at.distance(at) <= 10_000 }.sortedBy { it.at.distance(at) }.map { it.json() })

    @Synchronized fun report(body: JsonObject): JsonObject {
        val category = body.str("category") ?: bad("category is required")
        val minutes = lifetime[category] ?: bad("Unknown category $category")
        val heading = body.num("headingDegrees")?.let { (it % 360 + 360) % 360 }
        return Report(UUID.randomUUID().toString(), category, body.geo("coordinate"), now(), now() + minutes * 60_000L, heading).also { reports[it.id] = it }.json()
    }

    /** From within 300 m: "there" from a new voter confirms and restarts the lifetime, "gone" expires the report. */
    @Synchronized fun vote(id: String, body: JsonObject): JsonObject {
        val report = reports[id] ?: throw HttpError(404, "No report $id")
        val client = body.str("clientId")?.takeIf { it.isNotBlank() } ?: bad("clientId is required")
        if (report.expires <= now()) throw HttpError(410, "The report has expired")
        if (body.geo("coordinate").distance(report.at) > 300) throw HttpError(403, "Votes are taken within 300 m")
        when (body.str("vote")) {
            "there" -> if (report.voters.add(client)) { report.confirmations++; report.status = "community-confirmed"; report.expires = maxOf(report.expires, now() + lifetime.getValue(report.category) * 60_000L) }
            "gone" -> { report.voters.add(client); report.status = "community-removed"; report.expires = now() }
            else -> bad("vote must be there or gone")
        }
        return report.json()
    }

    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Checks the snapshot; the share lasts an hour past its remaining time (one to twelve hours). */
    private fun Share.take(s: JsonObject?) {
        s ?: bad("snapshot is required"); s.geo("coordinate"); s.geo("destinationCoordinate"); s.str("destination") ?: bad("destination is required")
        val left = s.num("remainingSeconds")?.takeIf { it >= 0 } ?: bad("remainingSeconds is required")
        snapshot = s; updated = now(); expires = now() + ((left + 3_600) * 1000).toLong().coerceIn(3_600_000L, 43_200_000L)
    }

    @Synchronized fun createShare(body: JsonObject): JsonObject {
        val share = Share(token(9), token(24), body, 0, 0).apply { take(body) }
        shares[share.read] = share
        return obj("readToken" to share.read, "writeToken" to share.write, "expiresAtMillis" to share.expires)
    }

    private fun live(token: String, key: String?): Share {
        val share = shares[token] ?: throw HttpError(404, "No such share")
        if (key != share.write) throw HttpError(403, "Wrong write token")
        if (share.stopped || share.expires <= now()) throw HttpError(410, "The share has ended")
        return share
    }

    @Synchronized fun updateShare(token: String, body: JsonObject) = live(token, body.str("writeToken")).take(body.obj("snapshot"))

    @Synchronized fun stopShare(token: String, key: String?) { live(token, key).stopped = true }

    /** The share link's page: the latest snapshot, reloading every 15 s. */
    @Synchronized fun sharePage(token: String): Pair<Int, String> {
        val share = shares[token]
        val status = if (share == null) 404 else if (share.stopped || share.expires <= now()) 410 else 200
        val body = if (share == null || status != 200) "<p>This drive share ${if (share == null) "does not exist" else "has ended"}.</p>" else with(share.snapshot) {
            val at = geo("coordinate"); val left = num("remainingSeconds")!!
            "<h1>Driving to ${str("destination")!!.replace("&", "&amp;").replace("<", "&lt;")}</h1><p>About ${(left / 60).toInt()} min left, arriving around ${Instant.ofEpochMilli(share.updated + (left * 1000).toLong())}.</p>" +
                "<p>Position ${"%.5f, %.5f".format(java.util.Locale.ROOT, at.lat, at.lon)}${num("accuracyMeters")?.let { " (±${it.toInt()} m)" } ?: ""}, updated ${Instant.ofEpochMilli(share.updated)}; ${list("route")?.size ?: 0} route points.</p>"
        }
        return status to "<!doctype html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"15\"><title>PrileDex drive</title></head><body>$body</body></html>"
    }

    @Synchronized fun probe(body: JsonObject) {
        val client = body.str("clientId")?.takeIf { it.isNotBlank() } ?: bad("clientId is required")
        val kph = body.num("speedKph")?.takeIf { it in 0.0..250.0 } ?: bad("speedKph must be 0..250")
        if ((body.num("accuracyMeters") ?: 999.0) > 50 || (body.num("fixAgeMillis") ?: 0.0) > 30_000) bad("The fix is too imprecise or too old")
        probes.removeAll { now() - it.time > 120_000 }
        probes += Probe(client, body.geo("coordinate"), kph, now())
    }

    /** Probes of the last two minutes within 5 km, per 0.01-degree cell, shown once three distinct clients were seen in the cell. */
    @Synchronized fun traffic(at: Geo): JsonObject {
        val areas = probes.filter { now() - it.time <= 120_000 && it.at.distance(at) <= 5_000 }.groupBy { floor(it.at.lat * 100) to floor(it.at.lon * 100) }.values
            .map { cell -> cell.groupBy { it.client }.values.map { p -> p.maxBy { it.time } } }.filter { it.size >= 3 }
        return obj("observations" to areas.map { latest ->
            obj("coordinate" to Geo(latest.map { it.at.lat }.average(), latest.map { it.at.lon }.average()), "speedKph" to latest.map { it.kph }.average(),
                "contributors" to latest.size, "observedAtMillis" to latest.maxOf { it.time })
        }, "coverage" to if (areas.isEmpty()) "no_recent_observations" else "community_area_observations", "liveRouting" to false)
    }
}
