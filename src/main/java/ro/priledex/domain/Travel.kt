/*
 * Standalone helpers that share no state: offline tile naming for a coordinate, mapped place to
 * incident report, usable EV range, departure time, and spoken text to voice action.
 */
package ro.priledex.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

fun offlineSegment(point: GeoCoordinate): String {
    // Coordinates snap down to 5-degree cells, capped just below 180 and 90 so those edges stay in
    // the last cell: lon 26.1, lat 44.4 gives E25_N40.rd5, and lon -0.5 gives W5.
    val lon = floor(point.lon.coerceAtMost(179.999999) / 5).toInt() * 5
    val lat = floor(point.lat.coerceAtMost(89.999999) / 5).toInt() * 5
    return "${if (lon < 0) "W" else "E"}${abs(lon)}_${if (lat < 0) "S" else "N"}${abs(lat)}.rd5"
}

/**
 * The direction tag is kept only if it parses as a number from 0 to 360; anything else becomes
 * null.
 */
fun mappedHazardReport(place: MappedPlace): IncidentReport = IncidentReport(
    "osm:${place.id}",
    place.category,
    place.coordinate,
    0L,
    Long.MAX_VALUE,
    "osm-mapped",
    0,
    place.tags["direction"]?.toDoubleOrNull()?.takeIf { it in 0.0..360.0 },
    "openstreetmap",
)

fun usableEvRangeKm(vehicle: VehicleSettings, consumption: Double): Double {
    require(vehicle.batteryKwh in 5.0..250.0)
    require(vehicle.chargePercent in 0.0..100.0)
    require(vehicle.reservePercent in 0.0..50.0)
    require(consumption in 1.0..100.0)
    // Usable charge is the charge above the reserve, floored at zero, times capacity, divided by
    // consumption: 60 kWh at 80% with a 10% reserve and consumption 15 gives 280.
    return vehicle.batteryKwh * (vehicle.chargePercent - vehicle.reservePercent).coerceAtLeast(0.0) / consumption
}

fun plannedDeparture(arrival: Long, durationSeconds: Double, now: Long): Long {
    require(durationSeconds.isFinite() && durationSeconds >= 0 && arrival > now)
    // The route duration plus a 600 second buffer is converted to milliseconds, so a 1800 s route
    // departs 2,400,000 ms before arrival.
    val departure = arrival - ((durationSeconds + 600) * 1000).toLong()
    require(departure > now) { "Arrival time is too soon for this route and its 10 minute buffer." }
    return departure
}

fun parseVoiceAction(input: String): VoiceAction = when (val text = input.trim().lowercase(Locale.ROOT)) {
    "mute", "mute voice", "opreste vocea", "oprește vocea" -> VoiceAction.Mute
    "unmute", "enable voice", "porneste vocea", "pornește vocea" -> VoiceAction.Unmute
    "navigate home", "go home", "acasa", "acasă", "mergi acasă" -> VoiceAction.Home
    "start navigation", "start driving", "go", "porneste navigarea", "pornește navigarea" -> VoiceAction.Go
    "first result", "choose first", "primul rezultat", "alege primul" -> VoiceAction.FirstResult
    else -> when {
        // The first matching keyword wins, so "report police crash" yields police, and no match
        // gives a null category.
        text.startsWith("report") || text.startsWith("raporteaz") -> VoiceAction.Report(
            when {
                text.contains("police") || text.contains("poliț") || text.contains("polit") -> "police"
                text.contains("crash") || text.contains("accident") -> "crash"
                text.contains("traffic") || text.contains("trafic") -> "traffic"
                text.contains("closure") || text.contains("închis") -> "closure"
                text.contains("hazard") || text.contains("pericol") -> "hazard"
                else -> null
            },
        )
        // In English, only "add" followed by a space matches; unrecognised stop types fall back to
        // fuel.
        text.startsWith("add ") || text.startsWith("adaug") -> VoiceAction.AlongRoute(
            when {
                text.contains("charg") || text.contains("încărc") -> "charging"
                text.contains("park") || text.contains("parcar") -> "parking"
                text.contains("food") || text.contains("restaurant") || text.contains("mâncare") -> "restaurant"
                else -> "fuel"
            },
        )
        else -> VoiceAction.Search(input.trim().replace(Regex("^(navigate to|directions to|go to|navighează la|mergi la)\\s+", RegexOption.IGNORE_CASE), ""))
    }
}
