/*
 * Geometry helpers for the moving vehicle: compass bearings between coordinates and turning
 * smoothly between them, the arrow polygon drawn at its position, and the speed and limit values
 * shown, each gated by canNavigateFrom on the fix being recent and precise.
 */
package ro.priledex.domain

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

// Initial bearing from a to b in degrees, 0 = north, clockwise, in [0, 360).
fun roadBearing(a: GeoCoordinate, b: GeoCoordinate): Float {
    val lat1 = Math.toRadians(a.lat); val lat2 = Math.toRadians(b.lat); val dLon = Math.toRadians(b.lon - a.lon)
    // atan2 gives degrees in (-180, 180], with east positive.
    val degrees = Math.toDegrees(atan2(sin(dLon) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)))
    // Adding 360 before the remainder folds negative values over, e.g. -90 (due west) becomes 270.
    return ((degrees + 360.0) % 360.0).toFloat()
}

// Turns from one bearing to another the short way round, e.g. 350 to 10 at t 0.5 gives 0.
fun interpolateBearing(from: Float, to: Float, t: Float): Float {
    // Delta lands in [-180, 180), e.g. 10 to 350 gives (880 % 360) - 180 = -20, a turn of 20
    // degrees left.
    val delta = ((to - from + 540f) % 360f) - 180f
    // Kotlin's % keeps the sign, so 10 + (-20) gives -10, which the added 360 and second % turn
    // into 350.
    return ((from + delta * t) % 360f + 360f) % 360f
}

// Closed ring of the vehicle arrow at point, its tip pointing along bearing.
fun drivingArrow(point: GeoCoordinate, bearing: Float): List<GeoCoordinate> {
    fun offset(metres: Double, angle: Double): GeoCoordinate {
        val rad = Math.toRadians(bearing + angle)
        // About 111,320 m span one degree of latitude, while a degree of longitude shrinks with
        // cos(lat); the 0.01 floor keeps that divisor above zero near the poles.
        val dLat = metres * cos(rad) / 111_320.0
        val dLon = metres * sin(rad) / (111_320.0 * cos(Math.toRadians(point.lat)).coerceAtLeast(0.01))
        return GeoCoordinate(point.lat + dLat, point.lon + dLon)
    }
    val tip = offset(14.0, 0.0)
    // The tip sits 14 m ahead, the rear corners 10 m out at 140 and 220 degrees, and a notch 4 m
    // straight behind; the tip is repeated to close the ring.
    return listOf(tip, offset(10.0, 140.0), offset(4.0, 180.0), offset(10.0, 220.0), tip)
}

// Speed of a recent, precise fix in km/h; null when there is none or it carries no speed.
fun currentSpeedKph(progress: NavigationProgress?, now: Long): Int? {
    val fix = progress?.raw ?: return null
    if (!canNavigateFrom(fix, now) || !fix.hasSpeed || !fix.speedMps.isFinite()) return null
    // Negative speeds count as 0, e.g. 13.9 m/s × 3.6 = 50.04, which rounds to 50.
    return (fix.speedMps.coerceAtLeast(0f) * 3.6f).roundToInt()
}

// The limit of the matched road, shown only while the fix it was matched from is recent.
fun displayedSpeedLimit(progress: NavigationProgress?, now: Long): Int? =
    progress?.speedLimitKph?.takeIf { canNavigateFrom(progress.raw, now) }

// A report needs an anchor from a real (not simulated) fix that is still recent and precise.
fun canSubmitReport(anchor: ReportAnchor?, now: Long): Boolean =
    anchor != null && !anchor.simulation && canNavigateFrom(anchor.fix, now)
