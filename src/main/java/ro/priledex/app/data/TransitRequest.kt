package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.GeoCoordinate

/**
 * Cererea de transfer: coordonatele originii și ale destinației și
 * momentul plecării, în milisecunde.
 */
@Serializable
data class TransitRequest(
    val origin: GeoCoordinate,
    val destination: GeoCoordinate,
    val departureAtMillis: Long,
)
