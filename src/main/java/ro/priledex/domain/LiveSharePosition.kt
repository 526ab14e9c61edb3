package ro.priledex.domain

/**
 * liveSharePosition builds this from a raw fix that passed canNavigateFrom.
 */
data class LiveSharePosition(
    val coordinate: GeoCoordinate,
    val accuracyMeters: Float,
    // Age of the underlying fix at the time this position was built.
    val fixAgeMillis: Long,
)
