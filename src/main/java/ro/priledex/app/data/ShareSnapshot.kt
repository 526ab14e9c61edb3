/*
 * Serializable record of a current coordinate, a named destination with its coordinate, remaining
 * seconds and route points.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.GeoCoordinate

/**
 * Defaults let encoded input leave out accuracyMeters (null) and fixAgeMillis (0).
 */
@Serializable
data class ShareSnapshot(
    val coordinate: GeoCoordinate,
    val destination: String,
    val destinationCoordinate: GeoCoordinate,
    val remainingSeconds: Double,
    val route: List<GeoCoordinate>,
    val accuracyMeters: Float? = null,
    val fixAgeMillis: Long = 0L
)
