// Replacement for the PrileDex backend: road reports with votes, drive shares with their page, and traffic probes grouped into area observations.
package ro.priledex.stubs.server

import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Community(private val clock: () -> Long = System::currentTimeMillis) {
    private class Report(val id: String, val category: String, val at: Geo, val created: Long, var expires: Long, var status: String, var confirmations: Int, val heading: Double?) {
        val voters = mutableSetOf<String>()
        fun json() = buildJsonObject {
            put("id", id); put("category", category); put("coordinate", at.json()); put("createdAtMillis", created); put("expiresAtMillis", expires)
            put("status", status); put("confirmations", confirmations); heading?.let { put("headingDegrees", it) }; put("source", "community")
        }
    }

    private class Share(val read: String, val write: String, var snapshot: JsonObject, var updated: Long, var expires: Long, var stopped: Boolean = false)
    private class Probe(val client: String, val at: Geo, val kph: Double, val time: Long)

    private val reports = mutableMapOf<String, Report>()
    private val shares = mutableMapOf<String, Share>()
    private val probes = mutableListOf<Probe>()
    private val random = SecureRandom()

    /** How long a report of each category stays shown, in minutes; a "there" vote restarts it. */
    private val lifetime = mapOf("police" to 60, "traffic" to 30, "crash" to 90, "closure" to 240, "hazard" to 60)

    @Synchronized fun nearbyReports(at: Geo) = buildJsonObject {
        val now = clock()
        putJsonArray("reports") { reports.values.filter { it.expires > now && it.at.distance(at) <= 10_000 }.sortedBy { it.at.distance(at) }.take(100).forEach { add(it.json()) } }
    }

    @Synchronized fun report(body: JsonObject): JsonObject {
        val category = body.str("category") ?: bad("category is required")
        val minutes = lifetime[category] ?: bad("Unknown report category $category")
        val now = clock()
        val heading = body.num("headingDegrees")?.takeIf { it.isFinite() }?.let { (it % 360 + 360) % 360 }
        val report = Report(UUID.randomUUID().toString(), category, body.geo("coordinate"), now, now + minutes * 60_000L, "community-unverified", 0, heading)
        reports[report.id] = report
        return report.json()
    }

    /** "there" from a new voter within 300 m confirms and restarts the lifetime; "gone" expires the report now. */
    @Synchronized fun vote(id: String, body: JsonObject): JsonObject {
        val report = reports[id] ?: throw HttpError(404, "No report $id")
        val client = body.str("clientId")?.takeIf { it.isNotBlank() } ?: bad("clientId is required")
        val vote = body.str("vote"); val now = clock()
        if (report.expires <= now) throw HttpError(410, "The report has expired")
        if (body.geo("coordinate").distance(report.at) > 300) throw HttpError(403, "Votes are taken within 300 m of the report")
        when (vote) {
            "there" -> if (report.voters.add(client)) {
                report.confirmations++; report.status = "community-confirmed"
                report.expires = maxOf(report.expires, now + lifetime.getValue(report.category) * 60_000L)
            }
            "gone" -> { report.voters.add(client); report.expires = now; report.status = "community-removed" }
            else -> bad("vote must be \"there\" or \"gone\"")
        }
        return report.json()
    }

    private fun token(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun checked(snapshot: JsonObject?): JsonObject {
        val s = snapshot ?: bad("snapshot is required")
        s.geo("coordinate"); s.geo("destinationCoordinate"); s.str("destination") ?: bad("destination is required")
        if ((s.num("remainingSeconds") ?: bad("remainingSeconds is required")) < 0) bad("remainingSeconds must not be negative")
        return s
    }

    /** Valid until an hour past the remaining time (at least one hour, at most twelve). */
    private fun expiry(s: JsonObject, now: Long) = now + ((s.num("remainingSeconds")!! + 3_600) * 1000).toLong().coerceIn(3_600_000L, 43_200_000L)

    @Synchronized fun createShare(body: JsonObject): JsonObject {
        val now = clock(); val snapshot = checked(body)
        val share = Share(token(9), token(24), snapshot, now, expiry(snapshot, now))
        shares[share.read] = share
        return buildJsonObject { put("readToken", share.read); put("writeToken", share.write); put("expiresAtMillis", share.expires) }
    }

    private fun live(token: String, key: String?): Share {
        val share = shares[token] ?: throw HttpError(404, "No such share")
        if (key != share.write) throw HttpError(403, "Wrong write token")
        if (share.stopped || share.expires <= clock()) throw HttpError(410, "The share has ended")
        return share
    }

    @Synchronized fun updateShare(token: String, body: JsonObject) {
        val share = live(token, body.str("writeToken")); val now = clock()
        share.snapshot = checked(body.obj("snapshot")); share.updated = now; share.expires = expiry(share.snapshot, now)
    }

    @Synchronized fun stopShare(token: String, key: String?) { live(token, key).stopped = true }

    /** The page behind the share link: the latest snapshot, refreshed every 15 s. */
    @Synchronized fun sharePage(token: String): Pair<Int, String> {
        val share = shares[token]
        val esc = { t: String -> t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") }
        val status = when { share == null -> 404; share.stopped || share.expires <= clock() -> 410; else -> 200 }
        val body = if (share == null) "<p>This drive share does not exist.</p>" else if (status == 410) "<p>This drive share has ended.</p>" else with(share.snapshot) {
            val at = geo("coordinate"); val eta = Instant.ofEpochMilli(share.updated + (num("remainingSeconds")!! * 1000).toLong())
            "<h1>Driving to ${esc(str("destination")!!)}</h1><p>About ${(num("remainingSeconds")!! / 60).toInt()} min left, arriving around $eta.</p>" +
                "<p>Last position: ${"%.5f, %.5f".format(java.util.Locale.ROOT, at.lat, at.lon)}${num("accuracyMeters")?.let { " (±${it.toInt()} m)" } ?: ""}, updated ${Instant.ofEpochMilli(share.updated)}.</p>" +
                "<p>Route points: ${list("route")?.size ?: 0}</p>"
        }
        return status to "<!doctype html><html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"15\"><title>PrileDex drive</title></head><body>$body</body></html>"
    }

    @Synchronized fun probe(body: JsonObject) {
        val client = body.str("clientId")?.takeIf { it.isNotBlank() } ?: bad("clientId is required")
        val kph = body.num("speedKph") ?: bad("speedKph is required")
        if (kph !in 0.0..250.0) bad("speedKph is out of range")
        if ((body.num("accuracyMeters") ?: bad("accuracyMeters is required")) > 50) bad("The fix is too imprecise")
        if ((body.num("fixAgeMillis") ?: 0.0) > 30_000) bad("The fix is too old")
        val now = clock()
        probes.removeAll { now - it.time > 120_000 }
        probes += Probe(client, body.geo("coordinate"), kph, now)
    }

    /** Probes of the last two minutes within 5 km, per 0.01-degree cell; a cell is shown once three distinct clients were seen there. */
    @Synchronized fun traffic(at: Geo): JsonObject {
        val now = clock()
        val areas = probes.filter { now - it.time <= 120_000 && it.at.distance(at) <= 5_000 }
            .groupBy { floor(it.at.lat * 100) to floor(it.at.lon * 100) }.values
            .map { cell -> cell.groupBy { it.client }.values.map { p -> p.maxBy { it.time } } }
            .filter { it.size >= 3 }
        return buildJsonObject {
            putJsonArray("observations") {
                areas.forEach { latest ->
                    addJsonObject {
                        put("coordinate", Geo(latest.map { it.at.lat }.average(), latest.map { it.at.lon }.average()).json())
                        put("speedKph", latest.map { it.kph }.average()); put("contributors", latest.size); put("observedAtMillis", latest.maxOf { it.time })
                    }
                }
            }
            put("coverage", if (areas.isEmpty()) "no_recent_observations" else "community_area_observations"); put("liveRouting", false)
        }
    }
}
