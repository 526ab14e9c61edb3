/*
 * An immutable snapshot of navigation state. Nullable fields stay null when there is no usable
 * fix, on-route match or valid limit.
 */
package ro.priledex.domain

data class NavigationProgress(val legIndex: Int = 0, val maneuverIndex: Int = 0, val traveledMeters: Double = 0.0, val remainingMeters: Double = 0.0, val remainingSeconds: Double = 0.0, val maneuverDistanceMeters: Double = 0.0, val status: RouteStatus = RouteStatus.WAITING_FOR_GPS, val raw: LocationObservation? = null, val snapped: GeoCoordinate? = null, val matchDistanceMeters: Double? = null, val speedLimitKph: Int? = null, val courseDegrees: Float? = null)
