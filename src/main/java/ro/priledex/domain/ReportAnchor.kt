package ro.priledex.domain

/** Map anchor for a report, with the location fix it was taken from. */
data class ReportAnchor(
    val coordinate: GeoCoordinate,
    val fix: LocationObservation,
    val capturedAtElapsedMillis: Long,
    val simulation: Boolean,
)
