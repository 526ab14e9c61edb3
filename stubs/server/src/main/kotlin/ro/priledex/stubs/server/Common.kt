// Replacement for the PrileDex backend: coordinates, distances and JSON helpers shared by its handlers.
package ro.priledex.stubs.server

import java.text.Normalizer
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Answered as {"message": ...} with this status. */
class HttpError(val status: Int, message: String) : Exception(message)

fun bad(message: String): Nothing = throw HttpError(400, message)

data class Geo(val lat: Double, val lon: Double) {
    /** Haversine metres, as the app computes them. */
    fun distance(o: Geo): Double {
        val h = sin(Math.toRadians(o.lat - lat) / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(o.lat)) * sin(Math.toRadians(o.lon - lon) / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Degrees clockwise from north. */
    fun bearing(o: Geo): Double {
        val f1 = Math.toRadians(lat); val f2 = Math.toRadians(o.lat); val dl = Math.toRadians(o.lon - lon)
        return (Math.toDegrees(atan2(sin(dl) * cos(f2), cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl))) + 360) % 360
    }

    fun lerp(o: Geo, t: Double) = Geo(lat + (o.lat - lat) * t, lon + (o.lon - lon) * t)
}

fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Geo -> obj("lat" to v.lat, "lon" to v.lon)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> error("No JSON for $v")
}

/** A JSON object; null fields are left out. */
fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.filter { it.second != null }.associate { it.first to json(it.second) })

fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.obj(key: String) = this[key] as? JsonObject
fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.map { it as? JsonObject ?: bad("$key must hold objects") }

fun JsonObject.geo(key: String): Geo {
    val o = obj(key) ?: bad("$key is required")
    return Geo(o.num("lat") ?: bad("$key.lat is required"), o.num("lon") ?: bad("$key.lon is required")).also { it.check() }
}

fun Geo.check() { if (lat !in -90.0..90.0 || lon !in -180.0..180.0) bad("Coordinate out of range") }

/** Lower case without diacritics: "Piața Gării" becomes "piata garii". */
fun fold(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

fun words(text: String) = fold(text).split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)
