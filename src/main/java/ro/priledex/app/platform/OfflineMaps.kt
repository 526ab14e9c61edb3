/*
 * Keeps MapLibre offline map regions in step with one observable state: it lists the stored
 * regions with their sizes, downloads a padded area around a coordinate, and deletes regions.
 * Every result arrives through library callbacks and is written into the state flow by copying the
 * current value, so the list, progress and error fields change independently. The download path,
 * delete and the end of a download all call refresh, which rebuilds the list. Only one download
 * runs at a time, guarded by the active region and the progress text.
 */
package ro.priledex.app.platform

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import ro.priledex.domain.GeoCoordinate

@Singleton
class OfflineMaps @Inject constructor(@param:ApplicationContext private val context: Context) {
    private val mutable = MutableStateFlow(OfflineMapState())
    val state: StateFlow<OfflineMapState> = mutable.asStateFlow()
    /**
     * Holds the region being downloaded; every path that ends a download sets it back to null so a
     * new download can start.
     */
    private var active: OfflineRegion? = null
    private val manager get() = OfflineManager.getInstance(context)

    fun refresh() {
        manager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) {
                // The list is emptied first, and each status callback then swaps in its item by id
                // and sorts by id, so statuses arriving in any order leave a sorted list without
                // duplicates.
                mutable.value = mutable.value.copy(items = emptyList())
                offlineRegions.orEmpty().forEach { region ->
                    region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                        override fun onStatus(status: OfflineRegionStatus?) {
                            // A region whose status comes back null is left out of the list.
                            val s = status ?: return
                            val item = OfflineMapItem(region.id, String(region.metadata, Charsets.UTF_8), s.isComplete, s.completedResourceSize)
                            mutable.value = mutable.value.let { it.copy(items = (it.items.filterNot { old -> old.id == item.id } + item).sortedBy { old -> old.id }) }
                        }
                        override fun onError(error: String?) { mutable.value = mutable.value.copy(error = error) }
                    })
                }
            }
            override fun onError(error: String) { mutable.value = mutable.value.copy(error = error) }
        })
    }

    fun download(center: GeoCoordinate, dark: Boolean) {
        // Refuses to start while a region is active or progress is still set, which also covers
        // the gap before onCreate sets active.
        if (active != null || mutable.value.progress != null) return
        // Example: a center of 44.43, 26.10 gives latitudes 44.385 to 44.475 and longitudes 26.035
        // to 26.165, each clamped to ±85 and ±180.
        val latPad = 0.045
        val lonPad = 0.065
        val bounds = LatLngBounds.from(
            (center.lat + latPad).coerceAtMost(85.0), (center.lon + lonPad).coerceAtMost(180.0),
            (center.lat - latPad).coerceAtLeast(-85.0), (center.lon - lonPad).coerceAtLeast(-180.0),
        )
        val style = if (dark) "https://tiles.openfreemap.org/styles/dark" else "https://tiles.openfreemap.org/styles/positron"
        // Tiles are fetched for zoom 0 to 15 at the screen's pixel density.
        val definition = OfflineTilePyramidRegionDefinition(style, bounds, 0.0, 15.0, context.resources.displayMetrics.density)
        // Example name: "Light · 44.430, 26.100". It is stored as the region's metadata bytes,
        // which refresh decodes as UTF-8 for display, and it serves as the progress text until the
        // first status arrives.
        val name = String.format(Locale.US, "%s · %.3f, %.3f", if (dark) "Dark" else "Light", center.lat, center.lon)
        mutable.value = mutable.value.copy(progress = name, error = null)
        manager.createOfflineRegion(definition, name.toByteArray(), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {
                active = offlineRegion
                offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
                    override fun onStatusChanged(status: OfflineRegionStatus) {
                        // Drops statuses from a region that is no longer the active one.
                        if (active?.id != offlineRegion.id) return
                        // Over 45,000,000 completed bytes or 2,800 tiles, the download is stopped
                        // and the partial region is deleted, and that delete refreshes the list.
                        if (status.completedResourceSize > 45_000_000 || status.completedTileCount > 2_800) {
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            active = null
                            mutable.value = mutable.value.copy(progress = null, error = "Area reached the provider download limit; choose a smaller area.")
                            delete(offlineRegion.id)
                            return
                        }
                        // Shows "completed / required" only when the required count is precise;
                        // otherwise it shows just the completed count.
                        mutable.value = mutable.value.copy(progress = if (status.isRequiredResourceCountPrecise) "${status.completedResourceCount} / ${status.requiredResourceCount}" else "${status.completedResourceCount} resources")
                        if (status.isComplete) { offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE); active = null; mutable.value = mutable.value.copy(progress = null); refresh() }
                    }
                    override fun onError(error: OfflineRegionError) { offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE); active = null; mutable.value = mutable.value.copy(progress = null, error = error.message); refresh() }
                    override fun mapboxTileCountLimitExceeded(limit: Long) { offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE); active = null; mutable.value = mutable.value.copy(progress = null, error = "Offline tile limit reached"); refresh() }
                })
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
            }
            // If creation fails, active was never set, so clearing progress is enough to allow
            // another download.
            override fun onError(error: String) { mutable.value = mutable.value.copy(progress = null, error = error) }
        })
    }

    fun delete(id: Long) {
        manager.getOfflineRegion(id, object : OfflineManager.GetOfflineRegionCallback {
            override fun onRegion(offlineRegion: OfflineRegion) {
                // The download is stopped before the region is deleted.
                offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE)
                offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                    override fun onDelete() = refresh()
                    override fun onError(error: String) { mutable.value = mutable.value.copy(error = error) }
                })
            }
            override fun onError(error: String) { mutable.value = mutable.value.copy(error = error) }
            // A region that is already gone still triggers a refresh, so a stale entry leaves the
            // list.
            override fun onRegionNotFound() = refresh()
        })
    }
}
