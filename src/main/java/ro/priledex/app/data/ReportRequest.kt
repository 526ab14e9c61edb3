package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.GeoCoordinate

/** A new road report; the heading is null when the course could not be trusted. */
@Serializable
data class ReportRequest(
    val category: String,
    val coordinate: GeoCoordinate,
    val headingDegrees: Double? = null,
)
