// Replacement for the PrileDex backend: routes along straight segments between waypoints, and stops along a route.
package ro.priledex.stubs.server

import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlinx.serialization.json.JsonObject

class Stop(val id: String, val name: String, val at: Geo, val stopSeconds: Int)

class RouteQuery(o: JsonObject) {
    val stops = (o.list("waypoints") ?: bad("waypoints are required")).map {
        Stop(it.str("id") ?: UUID.randomUUID().toString(), it.str("name") ?: "", it.geo("coordinate"), it.num("stopSeconds")?.toInt() ?: 0)
    }.also { if (it.size < 2) bad("At least two waypoints are needed") }
    private val p = o.obj("preferences") ?: JsonObject(emptyMap())
    val profile = p.str("profile") ?: "balanced"
    val mode = p.str("travelMode") ?: "drive"
    val consumption = p.num("consumptionPer100Km") ?: 7.0
    val unit = if (p.str("vehicleType") == "electric") "kWh" else "L"
    val avoided = listOf("avoidTolls", "avoidHighways", "avoidFerries", "avoidUnpaved").filter { p.bool(it) == true }
    val ro = o.str("language")?.startsWith("ro") == true

    fun speedMps(limit: Int) = when (mode) {
        "walk" -> 1.35
        "cycle" -> 4.5
        else -> limit / 3.6 * (if (limit <= 50) 0.55 else 0.85) * (if (profile == "eco") 0.9 else 1.0)
    }
}

object Routing {
    private val center = Geo(44.4325, 26.1039)
    /** A toll point counts for routes passing within its toll:radius, as straight lines miss the real road. */
    private val tolls by lazy { Places.all.filter { it.category == "toll_booth" } }
    private val en = mapOf(1 to "Head", 8 to "Continue straight", 9 to "Bear right", 10 to "Turn right", 11 to "Turn sharp right", 12 to "Make a U-turn", 14 to "Turn sharp left", 15 to "Turn left", 16 to "Bear left")
    private val ro = mapOf(1 to "Porniți spre", 8 to "Continuați înainte", 9 to "Țineți dreapta", 10 to "Virați la dreapta", 11 to "Virați strâns la dreapta", 12 to "Întoarceți", 14 to "Virați strâns la stânga", 15 to "Virați la stânga", 16 to "Țineți stânga")

    /** "optimized" keeps the first and last stop and visits the others nearest first; other actions also get an alternative. */
    fun routes(action: String, body: JsonObject): JsonObject {
        val q = RouteQuery(body)
        val stops = if (action != "optimized") q.stops else buildList {
            val left = q.stops.subList(1, q.stops.lastIndex).toMutableList()
            add(q.stops.first())
            while (left.isNotEmpty()) add(left.minBy { last().at.distance(it.at) }.also { left.remove(it) })
            add(q.stops.last())
        }
        val alternative = action != "optimized" && stops.zipWithNext().any { (a, b) -> a.at.distance(b.at) > 300 }
        return obj("routes" to listOfNotNull(plan(stops, q, 0.0), if (alternative) plan(stops, q, 0.12) else null),
            "message" to if (stops != q.stops) "Stops reordered nearest first" else null)
    }

    /** 50 in the city, 70 around it, 130 on long legs unless highways are avoided, else 90. */
    private fun limit(p: Geo, long: Boolean, q: RouteQuery) = p.distance(center).let {
        when { it < 8_000 -> 50; it < 15_000 -> 70; long && "avoidHighways" !in q.avoided -> 130; else -> 90 }
    }

    /** Maneuver types: 1 depart, 4 arrive, 8 straight, 9/10/11 slight/normal/sharp right, 16/15/14 left, 12/13 U-turn. */
    private fun turnType(delta: Double) = (if (delta > 0) listOf(8, 9, 10, 11, 12) else listOf(8, 16, 15, 14, 13))[listOf(20.0, 50.0, 135.0, 170.0).count { abs(delta) >= it }]

    private fun text(type: Int, toward: String, heading: Double, roText: Boolean): String {
        if (type == 4) return if (roText) "Ați ajuns la $toward" else "You have arrived at $toward"
        val compass = (if (roText) "nord nord-est est sud-est sud sud-vest vest nord-vest" else "north north-east east south-east south south-west west north-west").split(' ')
        val verb = (if (roText) ro else en).getValue(if (type == 13) 12 else type) + if (type == 1) " " + compass[((heading + 22.5) % 360 / 45).toInt()] else ""
        return if (toward.isBlank()) verb else "$verb ${if (roText) "către" else "toward"} $toward"
    }

    private class Leg(val json: JsonObject, val geometry: List<Geo>, val distance: Double, val seconds: Double, val turns: Int, val toll: Boolean, val endBearing: Double?)

    private fun leg(a: Stop, b: Stop, corners: List<Geo>, previous: Double?, q: RouteQuery): Leg {
        // A point every 150 m at most along each straight piece.
        val geometry = mutableListOf(corners.first()); val cornerAt = mutableListOf(0)
        corners.zipWithNext { u, v -> val n = max(1, ceil(u.distance(v) / 150).toInt()); for (k in 1..n) geometry += u.lerp(v, k.toDouble() / n); cornerAt += geometry.lastIndex }
        val limits = geometry.zipWithNext { u, v -> limit(u.lerp(v, 0.5), a.at.distance(b.at) > 40_000, q) }
        val dist = mutableListOf(0.0); val time = mutableListOf(0.0)
        geometry.zipWithNext().forEachIndexed { i, (u, v) -> val d = u.distance(v); dist += dist.last() + d; time += time.last() + d / q.speedMps(limits[i]) }
        val toll = { from: Int, to: Int -> (from..to).any { i -> tolls.any { it.at.distance(geometry[i]) <= (it.tags["toll:radius"]?.toDouble() ?: 600.0) } } }
        val bearings = corners.zipWithNext { u, v -> if (u == v) null else u.bearing(v) }
        val types = cornerAt.indices.map { k ->
            val incoming = if (k == 0) previous else bearings[k - 1]; val outgoing = bearings.getOrNull(k)
            when {
                k == cornerAt.lastIndex -> 4
                k == 0 && previous == null -> 1
                incoming == null || outgoing == null -> 8
                else -> turnType((outgoing - incoming + 540) % 360 - 180)
            }
        }
        val maneuvers = cornerAt.indices.map { k ->
            val begin = cornerAt[k]; val end = cornerAt.getOrNull(k + 1) ?: begin; val text = text(types[k], b.name, bearings.getOrNull(k) ?: 0.0, q.ro)
            obj("instruction" to text, "verbalInstruction" to text, "type" to types[k], "beginIndex" to begin, "endIndex" to end,
                "distanceMeters" to dist[end] - dist[begin], "durationSeconds" to time[end] - time[begin], "toll" to toll(begin, end))
        }
        // Runs of equal limits over the segments beginIndex until endIndex.
        val spans = if (q.mode != "drive") emptyList() else limits.indices.filter { it == 0 || limits[it] != limits[it - 1] }.map { s ->
            obj("beginIndex" to s, "endIndex" to ((s until limits.size).firstOrNull { limits[it] != limits[s] } ?: limits.size), "limitKph" to limits[s])
        }
        val json = obj("fromId" to a.id, "toId" to b.id, "geometry" to geometry, "distanceMeters" to dist.last(), "durationSeconds" to time.last(), "maneuvers" to maneuvers, "speedLimits" to spans)
        return Leg(json, geometry, dist.last(), time.last(), types.count { it in 10..15 }, toll(0, geometry.lastIndex), bearings.lastOrNull { it != null } ?: previous)
    }

    /** With an offset, each leg bends through a point beside its middle, to the right by that fraction of its length. */
    private fun plan(stops: List<Stop>, q: RouteQuery, offset: Double): JsonObject {
        var bearing: Double? = null
        val legs = stops.zipWithNext { a, b ->
            val mid = a.at.lerp(b.at, 0.5); val k = cos(Math.toRadians(mid.lat))
            val bend = Geo(mid.lat - (b.at.lon - a.at.lon) * k * offset, mid.lon + (b.at.lat - a.at.lat) * offset / k)
            leg(a, b, if (offset > 0 && a.at.distance(b.at) > 300) listOf(a.at, bend, b.at) else listOf(a.at, b.at), bearing, q).also { bearing = it.endBearing }
        }
        val distance = legs.sumOf { it.distance }; val tolls = legs.any { it.toll }
        return obj(
            "id" to "${if (offset > 0) "alt" else "route"}:${UUID.randomUUID()}", "profiles" to listOf(q.profile),
            "geometry" to legs.flatMapIndexed { i, l -> l.geometry.drop(if (i == 0) 0 else 1) }, "legs" to legs.map { it.json },
            "distanceMeters" to distance, "durationSeconds" to legs.sumOf { it.seconds }, "stopSeconds" to stops.sumOf { it.stopSeconds },
            "waypointOrder" to stops.map { it.id }, "significantTurns" to legs.sumOf { it.turns }, "hasTolls" to tolls, "liveTraffic" to false,
            "influences" to listOf("straight_line_estimate", q.mode) + (if (offset > 0) listOf("alternative") else emptyList()) + q.avoided +
                (if (tolls && "avoidTolls" in q.avoided) listOf("tolls_unavoidable") else emptyList()),
            "energyEstimate" to if (q.mode != "drive") null else
                obj("unit" to q.unit, "amount" to distance / 1000 * q.consumption / 100, "assumptionPer100Km" to q.consumption, "source" to "distance_based_estimate"),
        )
    }

    /** Places of the category whose detour off a straight leg stays small, least extra first. */
    fun alongRoute(body: JsonObject): JsonObject {
        val q = RouteQuery(body.obj("request") ?: bad("request is required"))
        val category = when (val c = body.str("category") ?: bad("category is required")) { "charging" -> "charging_station"; "food" -> "restaurant"; else -> c }
        val speed = q.speedMps(70) * if (q.mode == "drive") 0.7 else 1.0
        val limit = when (q.mode) { "walk" -> 1_000.0; "cycle" -> 2_500.0; else -> 6_000.0 }
        val found = Places.all.filter { it.category == category }.map { place ->
            place to q.stops.zipWithNext { a, b -> a.at.distance(place.at) + place.at.distance(b.at) - a.at.distance(b.at) }.min().coerceAtLeast(0.0)
        }.filter { it.second <= limit }.sortedBy { it.second }.take(10)
        return obj("suggestions" to found.map { (place, extra) -> obj("place" to place.place(), "extraSeconds" to extra / speed, "extraMeters" to extra) })
    }
}
