/*
 * Measures haversine distances between coordinates and snaps a point onto a polyline. cumulative
 * gives one running length per vertex, starting at 0; match takes that list as lengths to skip
 * segments outside an along-line window and to report how far along the snapped point lies.
 */
package ro.priledex.domain

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Geometry {
    /**
     * Mean Earth radius, so all results are in metres.
     */
    private const val R = 6_371_000.0

    // Haversine distance in metres.
    fun distance(a: GeoCoordinate, b: GeoCoordinate): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        // Clamping keeps rounding from pushing h outside 0..1, which would make sqrt or asin
        // return NaN.
        return 2 * R * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    // Running distance from the first point to each point.
    fun cumulative(points: List<GeoCoordinate>): List<Double> =
        points.runningFoldIndexed(0.0) { i, acc, p ->
            acc + if (i == 0) 0.0 else distance(points[i - 1], p)
        }.drop(1)

    data class Match(val point: GeoCoordinate, val distance: Double, val along: Double, val segmentIndex: Int = 0)

    // Closest projection of point onto the polyline, restricted to [minAlong, maxAlong] along it.
    fun match(
        point: GeoCoordinate,
        line: List<GeoCoordinate>,
        lengths: List<Double>,
        minAlong: Double = 0.0,
        maxAlong: Double = Double.MAX_VALUE
    ): Match? {
        var best: Match? = null
        // Flat local scale for longitude; the floor stops it reaching zero at the poles.
        val kx = cos(Math.toRadians(point.lat)).coerceAtLeast(0.01)
        for (i in 0 until line.lastIndex) {
            if (lengths[i + 1] < minAlong || lengths[i] > maxAlong) continue
            val a = line[i]; val b = line[i + 1]
            val ax = (a.lon - point.lon) * kx; val ay = a.lat - point.lat
            val bx = (b.lon - a.lon) * kx; val by = b.lat - a.lat
            val segmentLength = (lengths[i + 1] - lengths[i]).coerceAtLeast(1e-10)
            // Window limits as fractions of this segment, e.g. segment 100..200 m with minAlong
            // 150 gives t0 0.5.
            val t0 = ((minAlong - lengths[i]) / segmentLength).coerceIn(0.0, 1.0)
            val t1 = ((maxAlong - lengths[i]) / segmentLength).coerceIn(t0, 1.0)
            // Planar projection of the point onto the segment, clamped into the window.
            val t = (-(ax * bx + ay * by) / (bx * bx + by * by).coerceAtLeast(1e-20)).coerceIn(t0, t1)
            val p = GeoCoordinate(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t)
            val d = distance(point, p)
            val along = lengths[i] + (lengths[i + 1] - lengths[i]) * t
            if (best == null || d < best.distance) best = Match(p, d, along, i)
        }
        // Null if line has fewer than two points or no segment meets the window.
        return best
    }
}
