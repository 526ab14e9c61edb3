/*
 * Fetches incident reports at a fix's coordinates, returning an empty list without any api call
 * while disconnected.
 */
package ro.priledex.app.platform

import ro.priledex.domain.IncidentReport
import ro.priledex.domain.LocationObservation

internal suspend fun NavigationService.fetchReports(
    fix: LocationObservation
): List<IncidentReport> {
    if (!connected) return emptyList()
    return api.reports(fix.coordinate.lat, fix.coordinate.lon).reports
}
