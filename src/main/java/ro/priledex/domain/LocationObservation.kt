/*
 * One location fix with accuracy, speed, bearing and timestamp; hasSpeed defaults to true.
 */
package ro.priledex.domain

data class LocationObservation(
    val coordinate: GeoCoordinate,
    val accuracyMeters: Float,
    val speedMps: Float,
    val bearing: Float,
    val elapsedMillis: Long,
    val hasSpeed: Boolean = true,
)
