/*
 * Describes one serializable route segment between two ids, with its path, distance, duration,
 * maneuvers and speed-limit spans.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

/**
 * Because speedLimits has a default, decoding accepts input that lacks that field.
 */
@Serializable
data class RouteLeg(
    val fromId: String,
    val toId: String,
    val geometry: List<GeoCoordinate>,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val maneuvers: List<RouteManeuver>,
    val speedLimits: List<SpeedLimitSpan> = emptyList(),
)
