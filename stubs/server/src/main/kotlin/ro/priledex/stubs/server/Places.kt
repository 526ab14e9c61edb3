// Replacement for the PrileDex backend: the place file, its searches and the gzipped SQLite place index built from it.
package ro.priledex.stubs.server

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.sql.DriverManager
import java.time.Instant
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class PlaceRow(val id: String, val name: String, val at: Geo, val category: String, val tags: Map<String, String>) {
    private val address get() = listOfNotNull(tags["addr:street"], tags["addr:city"]).joinToString(", ")
    val words = words("$name ${tags["addr:street"] ?: ""} ${category.replace('_', ' ')}")

    fun mapped() = buildJsonObject {
        put("id", id); put("name", name); put("coordinate", at.json()); put("category", category)
        put("tags", JsonObject(tags.mapValues { JsonPrimitive(it.value) }))
    }

    fun place() = buildJsonObject {
        put("id", id); put("name", name); put("address", address); put("coordinate", at.json()); put("category", category); put("provider", "osm")
    }
}

object Places {
    private val file by lazy { Json.parseToJsonElement(resource("places.json").decodeToString()).jsonObject }
    val dataAt: String by lazy { file.str("dataAt")!! }

    /** Rows are [id, name, lat, lon, category, {tags}]. */
    val all: List<PlaceRow> by lazy {
        file["places"]!!.jsonArray.map { row ->
            val r = row.jsonArray
            PlaceRow(r[0].jsonPrimitive.content, r[1].jsonPrimitive.content, Geo(r[2].jsonPrimitive.content.toDouble(), r[3].jsonPrimitive.content.toDouble()),
                r[4].jsonPrimitive.content, r[5].jsonObject.mapValues { it.value.jsonPrimitive.content })
        }
    }
    private val hazardCategories = setOf("speed_camera", "speed_bump")
    private val destinations get() = all.filter { it.category !in hazardCategories && it.category != "toll_booth" }

    fun resource(name: String): ByteArray =
        checkNotNull(Places::class.java.getResourceAsStream(name)) { "Missing resource $name" }.use { it.readBytes() }

    private fun places(rows: List<PlaceRow>) = buildJsonObject { putJsonArray("places") { rows.forEach { add(it.place()) } } }

    /** Every query word must start a word of the name, street or category; names starting with the query, then names holding every word, come first, each nearest first (or by name). */
    fun search(query: String, near: Geo?): JsonObject {
        val tokens = words(query).take(10)
        val rank = { p: PlaceRow -> val name = words(p.name); if (name.joinToString(" ").startsWith(tokens.joinToString(" "))) 0 else if (tokens.all { t -> name.any { it.startsWith(t) } }) 1 else 2 }
        val hits = if (tokens.isEmpty()) emptyList() else destinations.filter { p -> tokens.all { t -> p.words.any { it.startsWith(t) } } }
        return places(hits.sortedWith(compareBy<PlaceRow>(rank).thenBy { near?.distance(it.at) ?: 0.0 }.thenBy { it.name }).take(12))
    }

    /** The nearest named place within 2 km, or none. */
    fun reverse(at: Geo) = places(listOfNotNull(destinations.minByOrNull { it.at.distance(at) }?.takeIf { it.at.distance(at) <= 2_000 }))

    /** By id (a "photon:" prefix is dropped), else the place mapped within 30 m of the point. */
    fun details(id: String, at: Geo): JsonObject {
        val key = id.removePrefix("photon:")
        val row = all.firstOrNull { it.id == key } ?: all.filter { it.at.distance(at) <= 30 }.minByOrNull { it.at.distance(at) }
        return buildJsonObject { put("place", row?.mapped() ?: kotlinx.serialization.json.JsonNull); put("dataAt", dataAt) }
    }

    /** Charging stations within 25 km; with a connector, only those whose socket:<connector> tag is "yes" or a positive count. */
    fun charging(at: Geo, connector: String?) = buildJsonObject {
        val rows = all.filter { it.category == "charging_station" && it.at.distance(at) <= 25_000 }
            .filter { p -> connector.isNullOrBlank() || p.tags["socket:$connector"].let { it == "yes" || (it?.toIntOrNull() ?: 0) > 0 } }
        putJsonArray("places") { rows.sortedBy { it.at.distance(at) }.take(20).forEach { add(it.mapped()) } }
        put("dataAt", dataAt)
    }

    /** Mapped cameras and bumps in the same box the app's offline index uses (0.1 degrees of latitude, 0.15 of longitude). */
    fun hazards(at: Geo) = buildJsonObject {
        val rows = all.filter { it.category in hazardCategories && kotlin.math.abs(it.at.lat - at.lat) <= 0.1 && kotlin.math.abs(it.at.lon - at.lon) <= 0.15 }
        putJsonArray("hazards") { rows.sortedBy { it.at.distance(at) }.take(100).forEach { add(it.mapped()) } }
        put("dataAt", dataAt)
    }

    /** places(id,name,lat,lon,category,tags), FTS4 search(name) sharing the rowid, meta(key,value); gzipped, built once. */
    val index: ByteArray by lazy {
        val file = Files.createTempFile("romania", ".sqlite")
        try {
            DriverManager.getConnection("jdbc:sqlite:$file").use { db ->
                db.createStatement().use { st ->
                    st.executeUpdate("CREATE TABLE places(id TEXT NOT NULL UNIQUE, name TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, category TEXT NOT NULL, tags TEXT NOT NULL)")
                    st.executeUpdate("CREATE VIRTUAL TABLE search USING fts4(name)")
                    st.executeUpdate("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                }
                db.autoCommit = false
                val place = db.prepareStatement("INSERT INTO places(rowid,id,name,lat,lon,category,tags) VALUES(?,?,?,?,?,?,?)")
                // The simple FTS4 tokenizer folds ASCII only, so the name is indexed as written and without diacritics.
                val search = db.prepareStatement("INSERT INTO search(rowid,name) VALUES(?,?)")
                all.forEachIndexed { i, p ->
                    place.setLong(1, i + 1L); place.setString(2, p.id); place.setString(3, p.name); place.setDouble(4, p.at.lat); place.setDouble(5, p.at.lon)
                    place.setString(6, p.category); place.setString(7, JsonObject(p.tags.mapValues { JsonPrimitive(it.value) }).toString()); place.executeUpdate()
                    search.setLong(1, i + 1L); search.setString(2, if (fold(p.name) == p.name.lowercase()) p.name else "${p.name} ${fold(p.name)}"); search.executeUpdate()
                }
                db.prepareStatement("INSERT INTO meta(key,value) VALUES(?,?)").use { meta ->
                    listOf("generatedAt" to Instant.now().toString(), "dataAt" to dataAt, "places" to all.size.toString()).forEach { (k, v) -> meta.setString(1, k); meta.setString(2, v); meta.executeUpdate() }
                }
                place.close(); search.close(); db.commit()
            }
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { Files.copy(file, it) } }.toByteArray()
        } finally { Files.deleteIfExists(file) }
    }
}
