// Stand-in for MapLibre's native renderer (which cannot load on the JVM): style sources.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

abstract class Source internal constructor(val id: String)

/** Holds the GeoJSON last set on it. */
class GeoJsonSource @JvmOverloads constructor(id: String, features: FeatureCollection? = null) : Source(id) {
    var features: List<Feature> = features?.features().orEmpty()
        private set

    fun setGeoJson(feature: Feature) { features = listOf(feature) }
    fun setGeoJson(featureCollection: FeatureCollection) { features = featureCollection.features().orEmpty() }
}
