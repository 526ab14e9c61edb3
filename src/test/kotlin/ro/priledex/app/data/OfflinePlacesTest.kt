/*
 * Checks OfflinePlaces against a small SQLite index that the test writes itself. The index has a
 * places table, an FTS4 search table keyed by the same rowids, and a meta table. Before the file
 * exists, a query with no usable words returns an empty result, while a real query fails with a
 * hint to download the index. The test then covers ranking by distance and category, address
 * building, details lookup and the hazard filter.
 */
package ro.priledex.app.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OfflinePlacesTest {
    private val places = OfflinePlaces(ApplicationProvider.getApplicationContext(), AppModule.json())

    /**
     * Writes the index at the path OfflinePlaces reads; the parent directories are made first
     * because openOrCreateDatabase does not create them.
     */
    private fun index() {
        places.file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(places.file, null).use { db ->
            db.execSQL("CREATE TABLE places(id TEXT, name TEXT, lat REAL, lon REAL, category TEXT, tags TEXT)")
            db.execSQL("CREATE VIRTUAL TABLE search USING fts4(name)")
            db.execSQL("CREATE TABLE meta(key TEXT, value TEXT)")
            db.execSQL("INSERT INTO meta VALUES('generatedAt', '2026-12-01')")
            listOf(
                arrayOf<Any>("n1", "Gara de Nord", 44.4466, 26.0726, "station", """{"addr:street":"Piata Garii","addr:city":"Bucuresti"}"""),
                arrayOf<Any>("n2", "Gara Basarab", 44.4486, 26.0640, "station", "{}"),
                arrayOf<Any>("n3", "AFI Cotroceni", 44.4306, 26.0526, "mall", "{}"),
                arrayOf<Any>("n4", "Afi Bistro", 44.4300, 26.0530, "restaurant", "{}"),
                arrayOf<Any>("c1", "Radar", 44.4400, 26.0800, "speed_camera", """{"direction":"90"}"""),
                arrayOf<Any>("c2", "Radar Ploiesti", 44.9400, 26.0200, "speed_camera", "{}"),
            ).forEach { row ->
                db.execSQL("INSERT INTO places VALUES(?,?,?,?,?,?)", row)
                // Each search row reuses its place's rowid, which is what joins a full-text match
                // back to its places row.
                db.execSQL("INSERT INTO search(rowid, name) SELECT rowid, name FROM places WHERE id=?", arrayOf<Any>(row[0]))
            }
        }
    }

    @Test
    fun searchesDetailsAndHazardsFromTheIndex() = runBlocking {
        // A query of only spaces and punctuation yields an empty result before the missing file is
        // ever noticed.
        assertEquals(emptyList<Any>(), places.search(" -' ", null, null).places)
        val missing = runCatching { places.search("gara", null, null) }.exceptionOrNull()
        assertTrue(missing is IllegalStateException && missing.message!!.contains("Download the offline place index"))
        index()

        // Both stations match gara, and n2, about 45 m from the given point, comes before n1,
        // about 700 m away; ids gain a photon: prefix.
        val stations = places.search("gara", 44.4490, 26.0640).places
        assertEquals(listOf("photon:n2", "photon:n1"), stations.map { it.id })
        // The address joins the street and city tags with a comma.
        assertEquals("Piata Garii, Bucuresti", stations[1].address)
        assertEquals("offline_osm", stations[1].provider)
        // Capital letters in the query do not change what matches.
        assertEquals(listOf("Gara Basarab", "Gara de Nord"), places.search("Gara", null, null).places.map { it.name })
        // "afi palace" searches "afi" and puts malls first
        assertEquals(listOf("mall", "restaurant"), places.search("afi palace", 44.4300, 26.0530).places.map { it.category })

        // details accepts the prefixed id and returns the stored tags and the index's generatedAt
        // value; an unknown id gives a null place.
        val details = places.details("photon:n1")
        assertEquals("Piata Garii", details.place!!.tags["addr:street"])
        assertEquals("2026-12-01", details.dataAt)
        assertEquals(null, places.details("photon:none").place)

        // The stations and shops are not hazards, and c2, also a camera, lies about 57 km north of
        // the point, so only c1 remains.
        assertEquals(listOf("c1"), places.hazards(44.43, 26.08).hazards.map { it.id })
    }
}
