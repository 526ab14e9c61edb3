/*
 * Computes routes on the device with BRouter from downloaded road segment files, turning each pair
 * of consecutive waypoints into one leg and joining the legs into a single route plan. Each call
 * copies the bundled profiles into app storage and checks that every waypoint's segment file
 * exists. It then runs a routing engine per leg, parses the GeoJSON output into geometry and
 * voice-hint steps, and turns those into maneuvers with durations shared out by distance. A mutex
 * serializes whole calls, which run on the IO dispatcher.
 */
package ro.priledex.app.data

import android.content.Context
import btools.router.FormatJson
import btools.router.RoutingContext
import btools.router.RoutingEngine
import btools.router.RoutingParamCollector
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ro.priledex.domain.EnergyEstimate
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.Geometry
import ro.priledex.domain.RouteLeg
import ro.priledex.domain.RouteManeuver
import ro.priledex.domain.RoutePlan
import ro.priledex.domain.RouteRequest
import ro.priledex.domain.offlineSegment

@Singleton
class OfflineRouter @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Held for the full route call, including profile copying, so two requests through this
     * instance never write the same profile file at once.
     */
    private val mutex = Mutex()
    /**
     * Every read creates the folder if it is missing; segment files are looked up here by the name
     * offlineSegment gives for a coordinate.
     */
    val directory: File get() = File(context.filesDir, "offline/segments").apply { mkdirs() }

    suspend fun route(request: RouteRequest): RouteResponse = withContext(Dispatchers.IO) {
        mutex.withLock {
            val profileDir = File(context.filesDir, "offline/profiles2").apply { mkdirs() }
            context.assets.list("brouter")!!.forEach { name ->
                val target = File(profileDir, name)
                // Existing files are kept, so each profile is copied only once and later changes
                // to the asset are not picked up.
                if (!target.exists()) context.assets.open("brouter/$name").use { input -> target.outputStream().use { output -> input.copyTo(output) } }
            }
            // Fails before any routing when a waypoint's own segment is missing; segments crossed
            // between waypoints are not checked here.
            request.waypoints.forEach { if (!File(directory, offlineSegment(it.coordinate)).exists()) throw IllegalArgumentException("Download offline road data for ${offlineSegment(it.coordinate)} first (Travel tools → Offline).") }
            val legs = request.waypoints.zipWithNext().map { (a, b) ->
                coroutineContext.ensureActive()
                // Walk and cycle ignore preferences.profile; any other mode picks car-eco for
                // profile "eco" and car-fast otherwise.
                val profile = when {
                    request.preferences.travelMode == "walk" -> "shortest"
                    request.preferences.travelMode == "cycle" -> "trekking"
                    request.preferences.profile == "eco" -> "car-eco"
                    else -> "car-fast"
                }
                // This name shadows the injected Android context inside the lambda, so FormatJson
                // below receives the RoutingContext.
                val context = RoutingContext().apply {
                    localFunction = File(profileDir, "$profile.brf").absolutePath
                    memoryclass = 128
                    turnInstructionMode = 4
                    keyValues = hashMapOf(
                        "avoid_toll" to if (request.preferences.avoidTolls) "1" else "0",
                        "avoid_motorways" to if (request.preferences.avoidHighways) "1" else "0",
                        "avoid_unpaved" to if (request.preferences.avoidUnpaved) "1" else "0",
                    )
                }
                // Checked inside the leg loop, so it only fails when there are at least two
                // waypoints; with fewer there are no legs and no error.
                require(!request.preferences.avoidFerries) { "Offline routing cannot guarantee ferry avoidance. Disable it or use online routing." }
                // The waypoint string lists lon,lat pairs separated by "|".
                val engine = RoutingEngine(null, null, directory, RoutingParamCollector().getWayPointList("${a.coordinate.lon},${a.coordinate.lat}|${b.coordinate.lon},${b.coordinate.lat}"), context)
                engine.doRun(30_000)
                // The blocking doRun call cannot be cancelled from here, so cancellation is
                // honored only before and after it.
                coroutineContext.ensureActive()
                require(engine.errorMessage == null) { engine.errorMessage ?: "Offline route unavailable" }
                val track = checkNotNull(engine.foundTrack) { "No legal offline route found" }
                val geo = JSONObject(FormatJson(context).format(track)).getJSONArray("features").getJSONObject(0)
                val coords = geo.getJSONObject("geometry").getJSONArray("coordinates")
                // GeoJSON positions are [lon, lat, ...], so the indices are swapped to build
                // GeoCoordinate(lat, lon).
                val geometry = List(coords.length()) { index -> coords.getJSONArray(index).let { GeoCoordinate(it.getDouble(1), it.getDouble(0)) } }
                require(geometry.size >= 2)
                val hints = geo.getJSONObject("properties").optJSONArray("voicehints")
                // Steps as (geometry index, turn command, roundabout exit), framed by start and arrival
                val steps = buildList {
                    add(Triple(0, 1, 0))
                    // Hints at index 0 or at the last index are dropped so they cannot clash with
                    // the start and arrival entries; a missing exit becomes 0.
                    if (hints != null) for (i in 0 until hints.length()) hints.getJSONArray(i).let { step -> val p = step.getInt(0); if (p in 1 until geometry.lastIndex) add(Triple(p, step.getInt(1), step.optInt(2))) }
                    add(Triple(geometry.lastIndex, 100, 0))
                }
                val cumulative = Geometry.cumulative(geometry)
                val duration = track.totalSeconds.coerceAtLeast(1.0)
                val ro = request.language.startsWith("ro")
                // distinctBy keeps the first step at each index, so the start entry wins at 0.
                // Each maneuver runs to the next step's index. Its duration is the leg time
                // weighted by distance: 300 m of a 1200 m leg lasting 600 s gets 150 s.
                val maneuvers = steps.distinctBy { it.first }.sortedBy { it.first }.let { unique -> unique.mapIndexed { i, (start, command, exit) -> val end = unique.getOrNull(i + 1)?.first ?: geometry.lastIndex; val instruction = instruction(command, exit, ro); val distance = (cumulative[end] - cumulative[start]).coerceAtLeast(0.0); RouteManeuver(instruction, instruction, if (command == 100) 4 else 0, start, end, distance, duration * distance / cumulative.last().coerceAtLeast(1.0)) } }
                RouteLeg(a.id, b.id, geometry, track.distance, duration, maneuvers)
            }
            val total = legs.sumOf { it.distanceMeters }
            // The estimate is distance times consumption per 100 km; for example, 250000 m at 6
            // per 100 km gives 250 * 6 / 100 = 15 L.
            val energy = if (request.preferences.travelMode == "drive") EnergyEstimate(if (request.preferences.vehicleType == "electric") "kWh" else "L", (total / 1000) * request.preferences.consumptionPer100Km / 100, request.preferences.consumptionPer100Km, "distance_based_estimate") else null
            // Each later leg drops its first point so the waypoint shared by two legs is not
            // repeated.
            RouteResponse(listOf(RoutePlan("offline:${UUID.randomUUID()}", listOf(request.preferences.profile), legs.flatMapIndexed { i, l -> if (i == 0) l.geometry else l.geometry.drop(1) }, legs, total, legs.sumOf { it.durationSeconds }, request.waypoints.sumOf { it.stopSeconds }, request.waypoints.map { it.id }, legs.sumOf { it.maneuvers.size }, false, false, listOf("offline_brouter", request.preferences.travelMode), energy)))
        }
    }

    /**
     * Any command not listed, including the start command 1, reads as continue straight.
     */
    private fun instruction(command: Int, exit: Int, ro: Boolean) = when (command) { 2,3,4 -> if (ro) "Virați la stânga" else "Turn left"; 5,6,7 -> if (ro) "Virați la dreapta" else "Turn right"; 8,17 -> if (ro) "Țineți stânga" else "Keep left"; 9,18 -> if (ro) "Țineți dreapta" else "Keep right"; 10,11,15 -> if (ro) "Întoarceți când este permis" else "Make a legal U-turn"; 13,14 -> if (ro) "La sensul giratoriu, ieșirea $exit" else "At the roundabout, take exit $exit"; 100 -> if (ro) "Ați ajuns la destinație" else "You have arrived"; else -> if (ro) "Continuați înainte" else "Continue straight" }
}
