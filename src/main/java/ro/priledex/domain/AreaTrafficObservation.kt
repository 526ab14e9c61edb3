package ro.priledex.domain

import kotlinx.serialization.Serializable

/** Average speed seen in an area by several contributors, as the traffic endpoint reports it. */
@Serializable
data class AreaTrafficObservation(
    val coordinate: GeoCoordinate,
    val speedKph: Double,
    val contributors: Int,
    val observedAtMillis: Long,
)
