/*
 * Answers place search, single-place lookups and nearby hazard queries from a read-only SQLite
 * file in the app's files directory. Each public method moves to the IO dispatcher, opens the
 * database, runs one query and maps rows through the shared column mapping. It then closes the
 * cursor and database with use. The file must exist before any call, or open throws.
 */
package ro.priledex.app.data

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.decodeFromString
import ro.priledex.domain.GeoCoordinate
import ro.priledex.domain.MappedPlace
import ro.priledex.domain.Place

// Local place, detail and hazard queries over the downloaded offline FTS database.
@Singleton
class OfflinePlaces @Inject constructor(@ApplicationContext private val context: Context, private val json: Json) {
    val file: File get() = File(context.filesDir, "offline/romania.sqlite")
    fun invalidate() = Unit

    private fun open(): SQLiteDatabase {
        if (!file.exists()) error("Download the offline place index in Travel tools first.")
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * Relies on each query selecting id, name, lat, lon, category and tags in that order; the tags
     * column holds JSON decoded by the injected Json.
     */
    private fun mapped(cursor: Cursor) = MappedPlace(
        cursor.getString(0), cursor.getString(1), GeoCoordinate(cursor.getDouble(2), cursor.getDouble(3)),
        cursor.getString(4), json.decodeFromString(cursor.getString(5))
    )

    suspend fun search(query: String, lat: Double?, lon: Double?): PlacesResponse = withContext(Dispatchers.IO) {
        // A query for "afi palace" should also match places named simply "AFI ...".
        val cleanedInput = query.trim().replace(Regex("afi\\s+palace", RegexOption.IGNORE_CASE), "afi")
        // FTS MATCH syntax reserves punctuation such as hyphen and apostrophe, so it is replaced by spaces.
        val cleaned = cleanedInput.replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
        // At most 10 tokens are kept, and each becomes a prefix term joined with AND, so "old
        // town" binds as "old* AND town*".
        val tokens = cleaned.split(Regex("\\s+")).filter(String::isNotEmpty).take(10)
        // Blank or punctuation-only input returns an empty list without opening the database.
        if (tokens.isEmpty()) return@withContext PlacesResponse(emptyList())
        open().use { db ->
            val args = mutableListOf(tokens.joinToString(" AND ") { "$it*" })
            // With both coordinates, rows sort by squared distance in degrees, and the four added
            // args fill the placeholders in order lat, lat, lon, lon; otherwise rows sort by name.
            val order = if (lat != null && lon != null) {
                args += lat.toString(); args += lat.toString(); args += lon.toString(); args += lon.toString()
                "((p.lat-?)*(p.lat-?)+(p.lon-?)*(p.lon-?))"
            } else "p.name"
            // When the raw query contains "afi" in any case, malls sort first, ahead of the
            // distance or name order, and at most 12 rows return.
            val sql = "SELECT p.id,p.name,p.lat,p.lon,p.category,p.tags FROM places p JOIN search ON search.rowid=p.rowid " +
                "WHERE search.name MATCH ? ORDER BY ${if (query.contains("afi", true)) "CASE WHEN p.category='mall' THEN 0 ELSE 1 END, " else ""}$order LIMIT 12"
            db.rawQuery(sql, args.toTypedArray()).use { cursor ->
                val places = buildList {
                    // Ids get the "photon:" prefix that details strips again; the address joins
                    // street and city, skipping missing tags.
                    while (cursor.moveToNext()) mapped(cursor).let { add(Place("photon:${it.id}", it.name, listOfNotNull(it.tags["addr:street"], it.tags["addr:city"]).joinToString(", "), it.coordinate, it.category, "offline_osm")) }
                }
                PlacesResponse(places)
            }
        }
    }

    /**
     * The place is null when no row has the id, while the timestamp is still read.
     */
    suspend fun details(id: String): PlaceDetailsResponse = withContext(Dispatchers.IO) {
        open().use { db ->
            db.rawQuery("SELECT id,name,lat,lon,category,tags FROM places WHERE id=?", arrayOf(id.removePrefix("photon:"))).use { cursor ->
                val place = if (cursor.moveToFirst()) mapped(cursor) else null
                PlaceDetailsResponse(place, dataAt(db))
            }
        }
    }

    /**
     * Searches a box of 0.1 degrees latitude and 0.15 degrees longitude either side of the point,
     * capped at 100 rows in no set order.
     */
    suspend fun hazards(lat: Double, lon: Double): HazardsResponse = withContext(Dispatchers.IO) {
        open().use { db ->
            db.rawQuery(
                "SELECT id,name,lat,lon,category,tags FROM places WHERE category IN ('speed_camera','speed_bump') AND lat BETWEEN ? AND ? AND lon BETWEEN ? AND ? LIMIT 100",
                arrayOf((lat - 0.1).toString(), (lat + 0.1).toString(), (lon - 0.15).toString(), (lon + 0.15).toString())
            ).use { cursor -> val hazards = buildList { while (cursor.moveToNext()) add(mapped(cursor)) }; HazardsResponse(hazards, dataAt(db)) }
        }
    }

    /**
     * Returns null when meta has no generatedAt row.
     */
    private fun dataAt(db: SQLiteDatabase): String? = db.rawQuery("SELECT value FROM meta WHERE key='generatedAt'", null).use { if (it.moveToFirst()) it.getString(0) else null }
}
