/*
 * Serializable wrapper whose only field is a list of incident reports.
 */
package ro.priledex.app.data

import kotlinx.serialization.Serializable
import ro.priledex.domain.IncidentReport

@Serializable
data class ReportsResponse(
    val reports: List<IncidentReport>
)
