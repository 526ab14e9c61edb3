/*
 * Serializable incident record holding a coordinate, creation and expiry times in milliseconds, a
 * status and a confirmation count.
 */
package ro.priledex.domain

import kotlinx.serialization.Serializable

@Serializable
data class IncidentReport(
    val id: String,
    val category: String,
    val coordinate: GeoCoordinate,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val status: String,
    val confirmations: Int,
    val headingDegrees: Double? = null,
    val source: String = "community",
)
