/*
 * Holds a serializable traffic result: area observations, a coverage label and a live routing
 * flag.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.AreaTrafficObservation

/**
 * Every field has a default, so missing keys decode to empty observations, no_recent_observations
 * and false.
 */
@Serializable
data class TrafficResponse(
    val observations: List<AreaTrafficObservation> = emptyList(),
    val coverage: String = "no_recent_observations",
    val liveRouting: Boolean = false,
)
