/*
 * Serializable record pairing a place with two doubles, extra seconds and meters.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.Place

@Serializable
data class StopSuggestion(
    val place: Place,
    val extraSeconds: Double,
    val extraMeters: Double,
)
