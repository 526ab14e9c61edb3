// Replacement for the PrileDex backend: public transport journeys from its small timetable (connection scan, stops within 1 km on foot).
package ro.priledex.stubs.server

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Transit {
    private class Conn(val line: String, val mode: String, val trip: Int, val from: String, val to: String, val dep: Long, val arr: Long)
    private class Journey(val leave: Long, val arrival: Long, val json: JsonObject)
    private class Line(val name: String, val mode: String, val first: Int, val last: Int, val every: Int, val stops: List<String>, val at: List<Geo>, val minutes: List<Int>)

    private val file by lazy { Json.parseToJsonElement(Places.resource("transit.json").decodeToString()).jsonObject }
    private val zone by lazy { ZoneId.of(file.str("zone")!!) }

    /** Each line runs both ways from its first to its last departure; a stop row is [name, lat, lon, minutes from the line's start]. */
    private val lines by lazy {
        file["lines"]!!.jsonArray.map { it.jsonObject }.map { l ->
            val rows = l["stops"]!!.jsonArray.map { r -> r.jsonArray.map { it.jsonPrimitive.content } }
            val minute = { key: String -> LocalTime.parse(l.str(key)!!).toSecondOfDay() / 60 }
            Line(l.str("line")!!, l.str("mode")!!, minute("first"), minute("last"), l.num("every")!!.toInt(), rows.map { it[0] }, rows.map { Geo(it[1].toDouble(), it[2].toDouble()) }, rows.map { it[3].toInt() })
        }
    }
    private val stops by lazy { lines.flatMap { it.stops.zip(it.at) }.distinctBy { it.first }.toMap() }

    /** Walking at 1.3 m/s along 1.25 times the straight distance. */
    private fun walkMillis(metres: Double) = (metres * 1.25 / 1.3 * 1000).toLong()

    private fun connections(from: Long, until: Long): List<Conn> = buildList {
        var trip = 0
        val today = Instant.ofEpochMilli(from).atZone(zone).toLocalDate()
        for (day in listOf(today.minusDays(1), today, today.plusDays(1))) {
            val midnight = day.atStartOfDay(zone).toInstant().toEpochMilli()
            for (line in lines) for (forward in listOf(true, false)) {
                val order = line.stops.indices.toList().let { if (forward) it else it.reversed() }
                val offsets = order.map { if (forward) line.minutes[it] else line.minutes.last() - line.minutes[it] }
                for (start in line.first..line.last step line.every) {
                    trip++
                    for (k in 0 until order.lastIndex) {
                        val dep = midnight + (start + offsets[k]) * 60_000L
                        if (dep in from..until) add(Conn(line.name, line.mode, trip, line.stops[order[k]], line.stops[order[k + 1]], dep, midnight + (start + offsets[k + 1]) * 60_000L))
                    }
                }
            }
        }
    }.sortedBy { it.dep }

    /** Earliest arrival by connection scan leaving at start, fewer rides on ties, two minutes to change; null when no stop near the destination is reached. */
    private fun scan(conns: List<Conn>, start: Long, access: Map<String, Long>, egress: Map<String, Long>): Journey? {
        val earliest = HashMap<String, Long>(); val ready = HashMap<String, Long>(); val rides = HashMap<String, Int>()
        access.forEach { (stop, walk) -> earliest[stop] = start + walk; ready[stop] = start + walk; rides[stop] = 0 }
        val boarded = HashMap<Int, Conn>(); val via = HashMap<String, Pair<Conn, Conn>>()
        for (c in conns) {
            val on = boarded[c.trip]
            if ((ready[c.from] ?: Long.MAX_VALUE) <= c.dep && (on == null || rides.getValue(c.from) < rides.getValue(on.from))) boarded[c.trip] = c
            val board = boarded[c.trip] ?: continue
            val n = rides.getValue(board.from) + 1; val best = earliest[c.to] ?: Long.MAX_VALUE
            if (c.arr < best || c.arr == best && n < rides.getValue(c.to)) { earliest[c.to] = c.arr; ready[c.to] = c.arr + 120_000; rides[c.to] = n; via[c.to] = board to c }
        }
        val end = egress.keys.filter { it in via }.minByOrNull { earliest.getValue(it) + egress.getValue(it) } ?: return null
        val trips = ArrayDeque<Pair<Conn, Conn>>()
        var stop = end
        while (true) { val ride = via[stop] ?: break; trips.addFirst(ride); stop = ride.first.from }
        val leave = trips.first().first.dep - access.getValue(stop); val arrival = trips.last().second.arr + egress.getValue(end)
        val walk = { from: String, to: String, dep: Long, arr: Long -> obj("mode" to "walk", "line" to "", "fromName" to from, "toName" to to, "departureAtMillis" to dep, "arrivalAtMillis" to arr, "estimatedWalk" to true) }
        val legs = listOf(walk("Start", stop, leave, trips.first().first.dep)) +
            trips.map { (b, c) -> obj("mode" to b.mode, "line" to b.line, "fromName" to b.from, "toName" to c.to, "departureAtMillis" to b.dep, "arrivalAtMillis" to c.arr) } +
            walk(end, "Destination", trips.last().second.arr, arrival)
        val json = obj("arrivalAtMillis" to arrival, "durationSeconds" to (arrival - leave) / 1000.0, "legs" to legs)
        return Journey(leave, arrival, json)
    }

    /** Up to three journeys in the next six hours, each leaving later than the one before. */
    fun journeys(body: JsonObject): JsonObject {
        val origin = body.geo("origin"); val destination = body.geo("destination")
        val depart = body.num("departureAtMillis")?.toLong() ?: bad("departureAtMillis is required")
        val access = stops.filterValues { it.distance(origin) <= 1_000 }.mapValues { walkMillis(it.value.distance(origin)) }
        val egress = stops.filterValues { it.distance(destination) <= 1_000 }.mapValues { walkMillis(it.value.distance(destination)) }
        val found = mutableListOf<Journey>()
        if (access.isNotEmpty() && egress.isNotEmpty()) {
            val conns = connections(depart, depart + 6 * 3_600_000L)
            var start = depart
            repeat(6) {
                if (found.size == 3) return@repeat
                val next = scan(conns.filter { it.dep >= start }, start, access, egress) ?: return@repeat
                // A later start that arrives as early leaves later, so it takes the earlier one's place.
                found.removeAll { it.arrival == next.arrival }
                found += next
                start = next.leave + 60_000
            }
        }
        return obj("journeys" to found.map { it.json }, "source" to "timetable", "live" to false, "dataAt" to file.str("dataAt"),
            "reason" to if (found.isNotEmpty()) null else if (access.isEmpty() || egress.isEmpty()) "outside_coverage" else "no_departures")
    }
}
