/*
 * Serializable record of a speedMps reading for segmentId, with its observedAtMillis timestamp and
 * provider.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class TrafficObservation(
    val segmentId: String,
    val speedMps: Double,
    val observedAtMillis: Long,
    val provider: String,
)
