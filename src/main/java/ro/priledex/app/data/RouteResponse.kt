/*
 * Serializable list of route plans with an optional message, null when omitted from input.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.RoutePlan

@Serializable
data class RouteResponse(
    val routes: List<RoutePlan>,
    val message: String? = null
)
