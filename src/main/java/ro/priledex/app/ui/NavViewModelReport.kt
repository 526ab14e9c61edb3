package ro.priledex.app.ui

import ro.priledex.app.data.ReportRequest
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.ReportAnchor

/**
 * A null anchor throws NullPointerException here, so no request is sent without a coordinate.
 */
internal suspend fun NavViewModel.reportIncident(category: String, anchor: ReportAnchor?): IncidentReport {
    val coordinate = anchor!!.coordinate
    // The heading is only trusted while moving; it is normalized to [0, 360).
    val anchoredCourse = anchor.fix.bearing
        .takeIf { anchor.fix.speedMps > 2f && it.isFinite() }
        ?.let { ((it % 360.0) + 360.0) % 360.0 }
    // Course is null at 2 m/s or less; a bearing of -90 is sent as 270.
    return api.report(ReportRequest(category, coordinate, anchoredCourse))
}
