package ro.priledex.domain

import kotlinx.serialization.Serializable

/** Punct de parcare salvat. */
@Serializable
data class ParkingSpot(
    val coordinate: GeoCoordinate,
    val savedAtMillis: Long,
    val note: String = "",
)
