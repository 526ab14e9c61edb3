// Stand-in for MapLibre's native renderer (which cannot load on the JVM): offline regions, kept in memory.
package org.maplibre.android.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLngBounds

class OfflineTilePyramidRegionDefinition(val styleURL: String, val bounds: LatLngBounds, val minZoom: Double, val maxZoom: Double, val pixelRatio: Float) {
    /** The tiles covering the bounds at each whole zoom from minZoom to maxZoom. */
    internal fun tileCount(): Long = (floor(minZoom).toInt()..floor(maxZoom.coerceAtMost(22.0)).toInt()).sumOf { z ->
        val n = 2.0.pow(z)
        fun tile(v: Double) = floor(v * n).coerceIn(0.0, n - 1).toLong()
        fun y(lat: Double) = (1 - ln(tan(PI / 4 + lat.coerceIn(-85.0511, 85.0511) * PI / 360)) / PI) / 2
        (tile((bounds.longitudeEast + 180) / 360) - tile((bounds.longitudeWest + 180) / 360) + 1) *
            (tile(y(bounds.latitudeSouth)) - tile(y(bounds.latitudeNorth)) + 1)
    }
}

class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val completedTileCount: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
) {
    val isComplete get() = completedResourceCount >= requiredResourceCount
}

class OfflineRegionError(val reason: String, val message: String)

/** Its download advances one tile per main-looper turn while active; each tile counts a fixed size. */
class OfflineRegion internal constructor(
    private val manager: OfflineManager,
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    interface OfflineRegionStatusCallback {
        fun onStatus(status: OfflineRegionStatus?)
        fun onError(error: String?)
    }

    interface OfflineRegionDeleteCallback {
        fun onDelete()
        fun onError(error: String)
    }

    private val required = definition.tileCount()
    private var completed = 0L
    private var state = STATE_INACTIVE
    private var run = 0
    private var observer: OfflineRegionObserver? = null

    fun setObserver(observer: OfflineRegionObserver?) { this.observer = observer }

    fun setDownloadState(state: Int) {
        if (state == this.state) return
        this.state = state
        val current = ++run
        if (state == STATE_ACTIVE) manager.handler.post { step(current) }
    }

    fun getStatus(callback: OfflineRegionStatusCallback) { manager.handler.post { callback.onStatus(status()) } }

    fun delete(callback: OfflineRegionDeleteCallback) {
        manager.handler.post {
            if (manager.regions.remove(id) == null) return@post callback.onError("Region $id was already deleted")
            state = STATE_INACTIVE
            run++
            callback.onDelete()
        }
    }

    /**
     * Resources equal tiles here, and the count is always called precise; MapLibre also counts the
     * style, sprites and glyphs, and calls its count imprecise until the style is parsed.
     */
    private fun status() = OfflineRegionStatus(state, completed, completed * TILE_BYTES, completed, required, true)

    /**
     * Nothing is fetched, and no error or tile-limit callback is ever made; MapLibre downloads
     * each resource and reports failures to the observer.
     */
    private fun step(current: Int) {
        if (current != run) return
        completed = minOf(completed + 1, required)
        observer?.onStatusChanged(status())
        if (completed < required) manager.handler.post { step(current) }
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
        private const val TILE_BYTES = 24_000L
    }
}

class OfflineManager private constructor(private val context: Context) {
    interface ListOfflineRegionsCallback {
        fun onList(offlineRegions: Array<out OfflineRegion>?)
        fun onError(error: String)
    }

    interface CreateOfflineRegionCallback {
        fun onCreate(offlineRegion: OfflineRegion)
        fun onError(error: String)
    }

    interface GetOfflineRegionCallback {
        fun onRegion(offlineRegion: OfflineRegion)
        fun onError(error: String)
        fun onRegionNotFound()
    }

    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Regions live only in this map and vanish with the process; MapLibre keeps them in its
     * offline database.
     */
    internal val regions = LinkedHashMap<Long, OfflineRegion>()
    private var nextId = 1L

    // Like the real database work, every answer comes back later, through the main looper.
    fun listOfflineRegions(callback: ListOfflineRegionsCallback) { handler.post { callback.onList(regions.values.toTypedArray()) } }

    fun getOfflineRegion(id: Long, callback: GetOfflineRegionCallback) {
        handler.post { regions[id]?.let(callback::onRegion) ?: callback.onRegionNotFound() }
    }

    fun createOfflineRegion(definition: OfflineTilePyramidRegionDefinition, metadata: ByteArray, callback: CreateOfflineRegionCallback) {
        handler.post { callback.onCreate(OfflineRegion(this, nextId++, definition, metadata).also { regions[it.id] = it }) }
    }

    companion object {
        private var instance: OfflineManager? = null

        /**
         * Unlike MapLibre, another application context gets a fresh manager.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): OfflineManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: OfflineManager(context.applicationContext).also { instance = it }
    }
}
