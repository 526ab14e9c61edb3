// Replacement for the PrileDex backend: routes along straight segments between waypoints, and stops along a route.
package ro.priledex.stubs.server

import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class Stop(val id: String, val name: String, val at: Geo, val stopSeconds: Int)

class Prefs(o: JsonObject) {
    val profile = o.str("profile") ?: "balanced"
    val mode = o.str("travelMode") ?: "drive"
    val electric = o.str("vehicleType") == "electric"
    val consumption = o.num("consumptionPer100Km") ?: 7.0
    val avoided = listOf("avoidTolls", "avoidHighways", "avoidFerries", "avoidUnpaved").filter { o.bool(it) == true }
}

object Routing {
    private val center = Geo(44.4325, 26.1039)
    /** A toll point counts for any route passing within its toll:radius, since straight lines miss the real road. */
    private val tolls by lazy { Places.all.filter { it.category == "toll_booth" } }
    private val turnsEn = mapOf(1 to "Head", 8 to "Continue straight", 9 to "Bear right", 10 to "Turn right", 11 to "Turn sharp right", 12 to "Make a U-turn", 13 to "Make a U-turn", 14 to "Turn sharp left", 15 to "Turn left", 16 to "Bear left")
    private val turnsRo = mapOf(1 to "Porniți", 8 to "Continuați înainte", 9 to "Țineți dreapta", 10 to "Virați la dreapta", 11 to "Virați strâns la dreapta", 12 to "Întoarceți", 13 to "Întoarceți", 14 to "Virați strâns la stânga", 15 to "Virați la stânga", 16 to "Țineți stânga")

    private fun request(o: JsonObject): Triple<List<Stop>, Prefs, Boolean> {
        val stops = (o.list("waypoints") ?: bad("waypoints are required")).map {
            Stop(it.str("id") ?: UUID.randomUUID().toString(), it.str("name") ?: "", it.geo("coordinate"), it.num("stopSeconds")?.toInt() ?: 0)
        }
        if (stops.size < 2) bad("At least two waypoints are needed")
        return Triple(stops, Prefs(o.obj("preferences") ?: JsonObject(emptyMap())), o.str("language")?.startsWith("ro") == true)
    }

    /** "optimized" keeps the first and last stop and visits the others nearest first; other actions also get an alternative. */
    fun routes(action: String, body: JsonObject): JsonObject {
        val (stops, prefs, ro) = request(body)
        val ordered = if (action != "optimized") stops else buildList {
            val left = stops.subList(1, stops.lastIndex).toMutableList()
            add(stops.first())
            while (left.isNotEmpty()) add(left.minBy { last().at.distance(it.at) }.also { left.remove(it) })
            add(stops.last())
        }
        return buildJsonObject {
            putJsonArray("routes") {
                add(plan(ordered, prefs, ro, 0.0))
                if (action != "optimized" && ordered.zipWithNext().any { (a, b) -> a.at.distance(b.at) > 300 }) add(plan(ordered, prefs, ro, 0.12))
            }
            if (ordered != stops) put("message", "Stops reordered nearest first")
        }
    }

    private fun speedMps(limit: Int, p: Prefs) = when (p.mode) {
        "walk" -> 1.35
        "cycle" -> 4.5
        else -> limit / 3.6 * (if (limit <= 50) 0.55 else 0.85) * (if (p.profile == "eco") 0.9 else 1.0)
    }

    /** 50 in the city, 70 around it, 130 on long legs unless highways are avoided, else 90. */
    private fun limit(p: Geo, long: Boolean, prefs: Prefs) = p.distance(center).let {
        when { it < 8_000 -> 50; it < 15_000 -> 70; long && "avoidHighways" !in prefs.avoided -> 130; else -> 90 }
    }

    /** Beside the middle of a-b, to the right by a fraction of its length. */
    private fun offsetMid(a: Geo, b: Geo, f: Double): Geo {
        val mid = a.lerp(b, 0.5); val k = cos(Math.toRadians(mid.lat))
        return Geo(mid.lat - (b.lon - a.lon) * k * f, mid.lon + (b.lat - a.lat) * f / k)
    }

    /** Maneuver types: 1 depart, 4 arrive, 8 straight, 9/10/11 slight/normal/sharp right, 16/15/14 left, 12/13 U-turn. */
    private fun turnType(delta: Double) = (if (delta > 0) listOf(8, 9, 10, 11, 12) else listOf(8, 16, 15, 14, 13))[listOf(20.0, 50.0, 135.0, 170.0).count { abs(delta) >= it }]

    private fun text(type: Int, toward: String, heading: Double, ro: Boolean): String {
        if (type == 4) return if (ro) "Ați ajuns la $toward" else "You have arrived at $toward"
        val compass = (if (ro) "nord nord-est est sud-est sud sud-vest vest nord-vest" else "north north-east east south-east south south-west west north-west").split(' ')
        val verb = (if (ro) turnsRo else turnsEn).getValue(type) + if (type == 1) (if (ro) " spre " else " ") + compass[((heading + 22.5) % 360 / 45).toInt()] else ""
        return if (toward.isBlank()) verb else "$verb ${if (ro) "către" else "toward"} $toward"
    }

    private class Leg(val json: JsonObject, val geometry: List<Geo>, val distance: Double, val seconds: Double, val turns: Int, val toll: Boolean, val endBearing: Double?)

    private fun leg(a: Stop, b: Stop, corners: List<Geo>, previous: Double?, p: Prefs, ro: Boolean): Leg {
        // A point every 150 m at most along each straight piece.
        val geometry = mutableListOf(corners.first()); val cornerAt = mutableListOf(0)
        corners.zipWithNext { u, v -> val n = max(1, ceil(u.distance(v) / 150).toInt()); for (k in 1..n) geometry += u.lerp(v, k.toDouble() / n); cornerAt += geometry.lastIndex }
        val limits = geometry.zipWithNext { u, v -> limit(u.lerp(v, 0.5), a.at.distance(b.at) > 40_000, p) }
        val dist = mutableListOf(0.0); val time = mutableListOf(0.0)
        geometry.zipWithNext().forEachIndexed { i, (u, v) -> val d = u.distance(v); dist += dist.last() + d; time += time.last() + d / speedMps(limits[i], p) }
        val nearToll = { from: Int, to: Int -> (from..to).any { i -> tolls.any { it.at.distance(geometry[i]) <= (it.tags["toll:radius"]?.toDouble() ?: 600.0) } } }
        val bearings = corners.zipWithNext { u, v -> if (u == v) null else u.bearing(v) }
        val maneuvers = cornerAt.indices.map { k ->
            val begin = cornerAt[k]; val end = cornerAt.getOrNull(k + 1) ?: begin
            val incoming = if (k == 0) previous else bearings[k - 1]; val outgoing = bearings.getOrNull(k)
            val type = when {
                k == cornerAt.lastIndex -> 4
                k == 0 && previous == null -> 1
                incoming == null || outgoing == null -> 8
                else -> turnType((outgoing - incoming + 540) % 360 - 180)
            }
            val instruction = text(type, b.name, outgoing ?: 0.0, ro)
            type to buildJsonObject {
                put("instruction", instruction); put("verbalInstruction", instruction); put("type", type); put("beginIndex", begin); put("endIndex", end)
                put("distanceMeters", dist[end] - dist[begin]); put("durationSeconds", time[end] - time[begin]); put("toll", nearToll(begin, end))
            }
        }
        val json = buildJsonObject {
            put("fromId", a.id); put("toId", b.id)
            putJsonArray("geometry") { geometry.forEach { add(it.json()) } }
            put("distanceMeters", dist.last()); put("durationSeconds", time.last())
            putJsonArray("maneuvers") { maneuvers.forEach { add(it.second) } }
            // Runs of equal limits over segments beginIndex until endIndex.
            putJsonArray("speedLimits") {
                if (p.mode == "drive") limits.indices.filter { it == 0 || limits[it] != limits[it - 1] }.forEach { s ->
                    addJsonObject { put("beginIndex", s); put("endIndex", (s until limits.size).firstOrNull { limits[it] != limits[s] } ?: limits.size); put("limitKph", limits[s]) }
                }
            }
        }
        return Leg(json, geometry, dist.last(), time.last(), maneuvers.count { it.first in 10..15 }, nearToll(0, geometry.lastIndex), bearings.lastOrNull { it != null } ?: previous)
    }

    private fun plan(stops: List<Stop>, p: Prefs, ro: Boolean, offset: Double): JsonObject {
        var bearing: Double? = null
        val legs = stops.zipWithNext { a, b ->
            leg(a, b, if (offset > 0 && a.at.distance(b.at) > 300) listOf(a.at, offsetMid(a.at, b.at, offset), b.at) else listOf(a.at, b.at), bearing, p, ro).also { bearing = it.endBearing }
        }
        val distance = legs.sumOf { it.distance }; val tolls = legs.any { it.toll }
        return buildJsonObject {
            put("id", "${if (offset > 0) "alt" else "route"}:${UUID.randomUUID()}")
            putJsonArray("profiles") { add(p.profile) }
            putJsonArray("geometry") { legs.forEachIndexed { i, l -> l.geometry.drop(if (i == 0) 0 else 1).forEach { add(it.json()) } } }
            putJsonArray("legs") { legs.forEach { add(it.json) } }
            put("distanceMeters", distance); put("durationSeconds", legs.sumOf { it.seconds }); put("stopSeconds", stops.sumOf { it.stopSeconds })
            putJsonArray("waypointOrder") { stops.forEach { add(it.id) } }
            put("significantTurns", legs.sumOf { it.turns }); put("hasTolls", tolls); put("liveTraffic", false)
            putJsonArray("influences") {
                add("straight_line_estimate"); add(p.mode); if (offset > 0) add("alternative")
                p.avoided.forEach { add(it) }; if (tolls && "avoidTolls" in p.avoided) add("tolls_unavoidable")
            }
            if (p.mode == "drive") putJsonObject("energyEstimate") {
                put("unit", if (p.electric) "kWh" else "L"); put("amount", distance / 1000 * p.consumption / 100)
                put("assumptionPer100Km", p.consumption); put("source", "distance_based_estimate")
            }
        }
    }

    /** Places of the category whose detour off a straight leg stays small, least extra first. */
    fun alongRoute(body: JsonObject): JsonObject {
        val (stops, p, _) = request(body.obj("request") ?: bad("request is required"))
        val category = when (val c = body.str("category") ?: bad("category is required")) { "charging" -> "charging_station"; "food" -> "restaurant"; else -> c }
        val speed = speedMps(70, p) * if (p.mode == "drive") 0.7 else 1.0
        val limit = when (p.mode) { "walk" -> 1_000.0; "cycle" -> 2_500.0; else -> 6_000.0 }
        val found = Places.all.filter { it.category == category }.map { place ->
            place to stops.zipWithNext { a, b -> a.at.distance(place.at) + place.at.distance(b.at) - a.at.distance(b.at) }.min().coerceAtLeast(0.0)
        }.filter { it.second <= limit }.sortedBy { it.second }.take(10)
        return buildJsonObject {
            putJsonArray("suggestions") { found.forEach { (place, extra) -> addJsonObject { put("place", place.place()); put("extraSeconds", extra / speed); put("extraMeters", extra) } } }
        }
    }
}
