// Stand-in for MapLibre's native renderer (which cannot load on the JVM): coordinates and bounds.
package org.maplibre.android.geometry

/**
 * MapLibre's LatLng rejects latitudes outside -90 to 90; here any value is kept.
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double) {
    class Builder {
        private val points = mutableListOf<LatLng>()
        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }
        fun build(): LatLngBounds {
            require(points.size >= 2) { "Cannot create a LatLngBounds from ${points.size} items" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }

    companion object {
        @JvmStatic
        fun from(latNorth: Double, lonEast: Double, latSouth: Double, lonWest: Double) = LatLngBounds(latNorth, lonEast, latSouth, lonWest)
    }
}
