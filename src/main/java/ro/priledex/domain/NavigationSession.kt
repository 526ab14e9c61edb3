package ro.priledex.domain

import kotlinx.serialization.Serializable

/**
 * Defaults start a session on the first leg, with no progress.
 */
@Serializable
data class NavigationSession(
    val route: RoutePlan,
    val trip: Trip,
    val legIndex: Int = 0,
    val simulation: Boolean = false,
    /** Distanta parcursa pe etapa curenta, in metri. */
    val legProgressMeters: Double = 0.0,
)
