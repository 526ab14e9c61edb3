package ro.priledex.app.ui

import ro.priledex.domain.GeoCoordinate

/** Position currently drawn on screen. */
internal class RenderedPosition {
    /**
     * Starts null, with bearing 0, until a position is assigned.
     */
    var point: GeoCoordinate? = null
    var bearing: Float = 0f
}
