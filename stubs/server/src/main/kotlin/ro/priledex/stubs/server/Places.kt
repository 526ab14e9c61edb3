// Replacement for the PrileDex backend: its place file, the searches over it and the gzipped SQLite place index built from it.
package ro.priledex.stubs.server

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.sql.DriverManager
import java.time.Instant
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

class PlaceRow(val id: String, val name: String, val at: Geo, val category: String, val tags: Map<String, String>) {
    val words = words("$name ${tags["addr:street"] ?: ""} ${category.replace('_', ' ')}")
    fun mapped() = obj("id" to id, "name" to name, "coordinate" to at, "category" to category, "tags" to tags)
    fun place() = obj("id" to id, "name" to name, "address" to listOfNotNull(tags["addr:street"], tags["addr:city"]).joinToString(", "), "coordinate" to at, "category" to category, "provider" to "osm")
}

object Places {
    fun resource(name: String): ByteArray = checkNotNull(Places::class.java.getResourceAsStream(name)) { "Missing resource $name" }.use { it.readBytes() }

    private val lines by lazy { resource("places.tsv").decodeToString().lines().filter(String::isNotBlank) }
    /** The first line ends with the date of the data. */
    val dataAt: String by lazy { lines.first().substringAfterLast(' ') }
    /** Rows: id, name, lat, lon, category, tags as key=value;key=value. */
    val all by lazy {
        lines.filter { !it.startsWith("#") }.map { it.split('\t') }.map { r ->
            PlaceRow(r[0], r[1], Geo(r[2].toDouble(), r[3].toDouble()), r[4], r.getOrElse(5) { "" }.split(';').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') })
        }
    }
    private val hazardCategories = setOf("speed_camera", "speed_bump")
    private val destinations get() = all.filter { it.category !in hazardCategories && it.category != "toll_booth" }

    private fun places(rows: List<PlaceRow>) = obj("places" to rows.map { it.place() })

    /** Each query word starts a word of the name, street or category; names starting with the query come first, then names with every word, each nearest first. */
    fun search(query: String, near: Geo?): JsonObject {
        val tokens = words(query).take(10)
        val rank = { p: PlaceRow -> val name = words(p.name); if (name.joinToString(" ").startsWith(tokens.joinToString(" "))) 0 else if (tokens.all { t -> name.any { it.startsWith(t) } }) 1 else 2 }
        val hits = if (tokens.isEmpty()) emptyList() else destinations.filter { p -> tokens.all { t -> p.words.any { it.startsWith(t) } } }
        return places(hits.sortedWith(compareBy(rank).thenBy { near?.distance(it.at) ?: 0.0 }.thenBy { it.name }).take(12))
    }

    /** The nearest place within 2 km, if any. */
    fun reverse(at: Geo) = places(listOfNotNull(destinations.minByOrNull { it.at.distance(at) }?.takeIf { it.at.distance(at) <= 2_000 }))

    /** By id (without a "photon:" prefix), else the place within 30 m of the point. */
    fun details(id: String, at: Geo) = obj("place" to ((all.firstOrNull { it.id == id.removePrefix("photon:") } ?: all.filter { it.at.distance(at) <= 30 }.minByOrNull { it.at.distance(at) })?.mapped() ?: JsonNull), "dataAt" to dataAt)

    /** Chargers within 25 km; with a connector, only those whose socket:<connector> tag is "yes" or a positive count. */
    fun charging(at: Geo, connector: String?) = obj("dataAt" to dataAt, "places" to all.filter { p ->
        p.category == "charging_station" && p.at.distance(at) <= 25_000 && (connector.isNullOrBlank() || p.tags["socket:$connector"].let { it == "yes" || (it?.toIntOrNull() ?: 0) > 0 })
    }.sortedBy { it.at.distance(at) }.map { it.mapped() })

    /** Cameras and bumps in the box the app's offline index uses (0.1 degrees of latitude, 0.15 of longitude). */
    fun hazards(at: Geo) = obj("dataAt" to dataAt, "hazards" to all.filter { it.category in hazardCategories && abs(it.at.lat - at.lat) <= 0.1 && abs(it.at.lon - at.lon) <= 0.15 }.sortedBy { it.at.distance(at) }.map { it.mapped() })

    /** places(id,name,lat,lon,category,tags), FTS4 search(name) on the same rowid, meta(key,value); built once, gzipped. */
    val index: ByteArray by lazy {
        val file = Files.createTempFile("romania", ".sqlite")
        try {
            DriverManager.getConnection("jdbc:sqlite:$file").use { db ->
                db.createStatement().use {
                    it.executeUpdate("CREATE TABLE places(id TEXT NOT NULL UNIQUE, name TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, category TEXT NOT NULL, tags TEXT NOT NULL)")
                    it.executeUpdate("CREATE VIRTUAL TABLE search USING fts4(name)")
                    it.executeUpdate("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                }
                db.autoCommit = false
                val place = db.prepareStatement("INSERT INTO places(rowid,id,name,lat,lon,category,tags) VALUES(?,?,?,?,?,?,?)")
                val search = db.prepareStatement("INSERT INTO search(rowid,name) VALUES(?,?)")
                all.forEachIndexed { i, p ->
                    listOf(i + 1L, p.id, p.name, p.at.lat, p.at.lon, p.category, json(p.tags).toString()).forEachIndexed { k, v -> place.setObject(k + 1, v) }
                    place.executeUpdate()
                    // FTS4's simple tokenizer folds ASCII only, so names with diacritics are also indexed without them.
                    search.setLong(1, i + 1L); search.setString(2, if (fold(p.name) == p.name.lowercase()) p.name else "${p.name} ${fold(p.name)}"); search.executeUpdate()
                }
                val meta = db.prepareStatement("INSERT INTO meta(key,value) VALUES(?,?)")
                mapOf("generatedAt" to Instant.now().toString(), "dataAt" to dataAt).forEach { (k, v) -> meta.setString(1, k); meta.setString(2, v); meta.executeUpdate() }
                db.commit()
            }
            ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { Files.copy(file, it) } }.toByteArray()
        } finally { Files.deleteIfExists(file) }
    }
}
