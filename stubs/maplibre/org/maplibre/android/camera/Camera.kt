// Stand-in for MapLibre's native renderer (which cannot load on the JVM): camera positions and updates.
package org.maplibre.android.camera

import android.graphics.PointF
import kotlin.math.ln
import kotlin.math.min
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap

/** A field left unset (null target, -1 zoom, tilt or bearing) keeps the map's current value. */
data class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = -1.0
        private var tilt = -1.0
        private var bearing = -1.0
        fun target(location: LatLng?) = apply { target = location }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun tilt(tilt: Double) = apply { this.tilt = tilt }
        fun bearing(bearing: Double) = apply { this.bearing = (bearing % 360 + 360) % 360 }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    companion object {
        @JvmField
        val DEFAULT = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition?
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate { cameraPosition }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom, -1.0, -1.0) }

    @JvmStatic
    fun zoomBy(amount: Double) = CameraUpdate { CameraPosition(null, it.cameraPosition.zoom + amount, -1.0, -1.0) }

    /** Fits the bounds inside the view less the given padding, centred in what is left. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) = CameraUpdate { map ->
        val projection = map.projection
        val (west, north) = projection.world(LatLng(bounds.latitudeNorth, bounds.longitudeWest))
        val (east, south) = projection.world(LatLng(bounds.latitudeSouth, bounds.longitudeEast))
        val width = maxOf(projection.width - paddingLeft - paddingRight, 1f) / projection.tileSize
        val height = maxOf(projection.height - paddingTop - paddingBottom, 1f) / projection.tileSize
        val zoom = ln(min(width / (east - west), height / (south - north))) / ln(2.0)
        val center = projection.unworld((west + east) / 2, (north + south) / 2)
        val current = map.cameraPosition
        val fitted = CameraPosition(center, zoom.coerceIn(0.0, MapLibreMap.MAX_ZOOM), current.tilt, current.bearing)
        // The camera target sits at the centre of the map's padded view; shift it so the bounds'
        // centre lands at the centre of the area this update leaves free.
        val (cx, cy) = projection.center()
        val dx = (paddingLeft + projection.width - paddingRight) / 2 - cx
        val dy = (paddingTop + projection.height - paddingBottom) / 2 - cy
        fitted.copy(target = projection.fromScreenLocation(PointF(cx - dx, cy - dy), fitted))
    }
}
