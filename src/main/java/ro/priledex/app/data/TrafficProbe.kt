/*
 * Carries one serializable position sample from a client: coordinate, speed, heading, accuracy and
 * fix age.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.GeoCoordinate

@Serializable
data class TrafficProbe(
    val clientId: String,
    val coordinate: GeoCoordinate,
    val speedKph: Double,
    val heading: Double,
    val accuracyMeters: Float,
    val fixAgeMillis: Long,
)
