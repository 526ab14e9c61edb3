/*
 * Serializable payload carrying one client's vote string, client ID and coordinate.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.GeoCoordinate

@Serializable
data class ReportVote(
    val clientId: String,
    val vote: String,
    val coordinate: GeoCoordinate
)
