// Replacement for the PrileDex backend: coordinates, distances and JSON helpers shared by its handlers.
package ro.priledex.stubs.server

import java.text.Normalizer
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** Answered as {"message": ...} with this status. */
class HttpError(val status: Int, message: String) : Exception(message)

data class Geo(val lat: Double, val lon: Double) {
    fun json() = buildJsonObject { put("lat", lat); put("lon", lon) }

    /** Haversine distance in metres, the same formula the app uses. */
    fun distance(o: Geo): Double {
        val h = sin(Math.toRadians(o.lat - lat) / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(o.lat)) * sin(Math.toRadians(o.lon - lon) / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /** Initial bearing towards o, 0..360 clockwise from north. */
    fun bearing(o: Geo): Double {
        val f1 = Math.toRadians(lat); val f2 = Math.toRadians(o.lat); val dl = Math.toRadians(o.lon - lon)
        return (Math.toDegrees(atan2(sin(dl) * cos(f2), cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dl))) + 360) % 360
    }

    fun lerp(o: Geo, t: Double) = Geo(lat + (o.lat - lat) * t, lon + (o.lon - lon) * t)
}

fun bad(message: String): Nothing = throw HttpError(400, message)

fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.obj(key: String) = this[key] as? JsonObject
fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.map { it as? JsonObject ?: bad("$key must hold objects") }

fun JsonObject.geo(key: String): Geo {
    val o = obj(key) ?: bad("$key is required")
    val lat = o.num("lat") ?: bad("$key.lat is required"); val lon = o.num("lon") ?: bad("$key.lon is required")
    if (lat !in -90.0..90.0 || lon !in -180.0..180.0) bad("$key is out of range")
    return Geo(lat, lon)
}

/** Lower case without diacritics: "Piața Gării" becomes "piata garii". */
fun fold(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)

fun words(text: String) = fold(text).split(Regex("[^\\p{L}\\p{N}]+")).filter(String::isNotEmpty)
