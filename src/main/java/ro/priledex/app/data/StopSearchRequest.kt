/*
 * Serializable payload pairing a route request with a category string.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.RouteRequest

@Serializable
data class StopSearchRequest(
    val request: RouteRequest,
    val category: String,
)
