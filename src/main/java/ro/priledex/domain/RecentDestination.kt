package ro.priledex.domain

import kotlinx.serialization.Serializable

/** Destination used in a previous route. */
@Serializable
data class RecentDestination(
    val place: Place,
    val usedAtMillis: Long,
)
