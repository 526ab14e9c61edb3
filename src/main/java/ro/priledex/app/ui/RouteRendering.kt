/*
 * Builds one GeoJSON line feature from the coordinates, in longitude-latitude order as GeoJSON
 * requires, together with the latitude-longitude bounds that enclose every point.
 */
package ro.priledex.app.ui

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

import ro.priledex.domain.GeoCoordinate

fun routeRendering(geometry: List<GeoCoordinate>): Pair<Feature, LatLngBounds> {
    val feature = Feature.fromGeometry(
        LineString.fromLngLats(geometry.map { Point.fromLngLat(it.lon, it.lat) }),
    )
    val bounds = LatLngBounds.Builder()
        .includes(geometry.map { LatLng(it.lat, it.lon) })
        .build()
    return feature to bounds
}
