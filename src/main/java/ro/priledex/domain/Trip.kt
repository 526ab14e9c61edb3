/*
 * Serializable trip of stops and routing preferences; the id defaults to a fresh random UUID
 * string.
 */
package ro.priledex.domain

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Trip(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val stops: List<TripStop>,
    val preferences: RoutingPreferences = RoutingPreferences(),
    val recurring: Boolean = false,
)
