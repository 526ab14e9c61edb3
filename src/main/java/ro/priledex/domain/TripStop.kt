package ro.priledex.domain

import kotlinx.serialization.Serializable

/** Oprire pe traseu. */
@Serializable
data class TripStop(
    val waypoint: Waypoint,
    val address: String = "",
    val note: String = "",
    val state: String = "pending",
)
