/*
 * Describes one route maneuver as a serializable value, pairing instruction text with an index
 * span, distance, duration and lane details.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

/**
 * When decoded input leaves out streetNames, toll or lanes, kotlinx.serialization fills them with
 * their default values.
 */
@Serializable
data class RouteManeuver(
    val instruction: String,
    val verbalInstruction: String,
    val type: Int,
    val beginIndex: Int,
    val endIndex: Int,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val streetNames: List<String> = emptyList(),
    val toll: Boolean = false,
    val lanes: List<TurnLane> = emptyList(),
)
