/*
 * Holds one computed route as a serializable value: path geometry, legs, total distance and
 * duration, stop time, waypoint order and route flags.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

/**
 * Because liveTraffic, influences and energyEstimate have defaults, decoding accepts input that
 * omits them.
 */
@Serializable
data class RoutePlan(
    val id: String,
    val profiles: List<String>,
    val geometry: List<GeoCoordinate>,
    val legs: List<RouteLeg>,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val stopSeconds: Int,
    val waypointOrder: List<String>,
    val significantTurns: Int,
    val hasTolls: Boolean,
    val liveTraffic: Boolean = false,
    val influences: List<String> = emptyList(),
    val energyEstimate: EnergyEstimate? = null
)
