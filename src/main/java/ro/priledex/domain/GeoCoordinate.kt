/*
 * Serializable latitude/longitude in degrees; construction throws unless both are finite and in
 * range.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class GeoCoordinate(val lat: Double, val lon: Double) {
    init {
        require(lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0)
    }
}
