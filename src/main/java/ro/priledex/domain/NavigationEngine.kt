/*
 * Tracks progress along a multi-leg route from a stream of location fixes and returns a
 * NavigationProgress snapshot after each call. update drops stale, out-of-order and inaccurate
 * fixes, matches the rest to the current leg inside a window around the distance already traveled,
 * and derives remaining distance, time, maneuver, speed limit and bearing. Going off route or
 * reaching a stop needs at least three consecutive qualifying fixes spanning five seconds.
 * confirmStop advances legs or sets final arrival. Once ENDED or ARRIVED, update returns progress
 * unchanged.
 */
package ro.priledex.domain

class NavigationEngine(private val route: RoutePlan, initialLeg: Int = 0, initialAlong: Double = 0.0, private val deviationMeters: Double = 45.0, private val arrivalMeters: Double = 30.0) {
    /**
     * Needs at least one leg, because coerceIn throws on an empty range.
     */
    private var legIndex = initialLeg.coerceIn(route.legs.indices)
    /**
     * Used as per-vertex distances along each leg, with the last entry as the leg length.
     */
    private val lengths = route.legs.map { Geometry.cumulative(it.geometry) }
    private var traveled = initialAlong.coerceIn(0.0, lengths[legIndex].last())
    private var previousTime: Long? = null
    private var offCount = 0; private var offSince: Long? = null; private var arrivalCount = 0; private var arrivalSince: Long? = null
    var progress = NavigationProgress(legIndex = legIndex, remainingMeters = route.distanceMeters, remainingSeconds = route.durationSeconds)
        private set

    fun update(o: LocationObservation, now: Long): NavigationProgress {
        if (progress.status == RouteStatus.ENDED || progress.status == RouteStatus.ARRIVED) return progress
        // A fix dated after now gives a negative age, so it also counts as stale.
        val age = now - o.elapsedMillis; if (age !in 0..15000) { progress = progress.copy(status = RouteStatus.STALE_GPS, speedLimitKph = null); return progress }
        // Duplicate or older fixes leave every field unchanged.
        val previous = previousTime; if (previous != null && o.elapsedMillis <= previous) return progress
        val gap = if (previous != null) o.elapsedMillis - previous else 0L
        // After a gap over 10 s, earlier evidence is discarded so it cannot join with new fixes to
        // trigger off-route or arrival.
        if (gap > 10_000L) { offCount = 0; offSince = null; arrivalCount = 0; arrivalSince = null }
        // Capped at 15 s. The first fix assumes 1 s.
        val dt = if (previous != null) ((o.elapsedMillis - previous).coerceAtMost(15_000L)) / 1000.0 else 1.0
        previousTime = o.elapsedMillis
        if (!o.accuracyMeters.isFinite() || o.accuracyMeters <= 0 || o.accuracyMeters > 40) {
            // Fixes with unusable accuracy reset the off-route and arrival counters and report poor GPS.
            offCount = 0; offSince = null; arrivalSince = null; arrivalCount = 0
            progress = progress.copy(status = RouteStatus.POOR_GPS, raw = o, snapped = null, speedLimitKph = null); return progress
        }
        val leg = route.legs[legIndex]; val lens = lengths[legIndex]; val total = lens.last()
        // Looks 60 m back and at least 150 m ahead; at 20 m/s with dt 5 s the window reaches 200 m
        // ahead.
        val match = Geometry.match(o.coordinate, leg.geometry, lens, (traveled - 60).coerceAtLeast(0.0), traveled + maxOf(150.0, maxOf(o.speedMps.toDouble(), 10.0) * dt * 2))
        // With 40 m accuracy the threshold becomes 60 m instead of 45.
        val threshold = maxOf(deviationMeters, o.accuracyMeters * 1.5)
        val onRoute = match != null && match.distance <= threshold
        // traveled only grows, so a match behind the vehicle never rewinds progress.
        if (!onRoute) { if (offSince == null) offSince = o.elapsedMillis; offCount++ } else { offSince = null; offCount = 0; traveled = maxOf(traveled, match.along) }
        val off = offCount >= 3 && o.elapsedMillis - (offSince ?: o.elapsedMillis) >= 5_000L
        val legFraction = if (total > 0) (traveled / total).coerceIn(0.0,1.0) else 0.0
        val legRemaining = (total-traveled).coerceAtLeast(0.0)
        val near = onRoute && legRemaining <= arrivalMeters && Geometry.distance(o.coordinate, leg.geometry.last()) <= arrivalMeters && o.speedMps <= 3f
        if (near) { if (arrivalSince==null) arrivalSince=o.elapsedMillis; arrivalCount++ } else { arrivalSince=null; arrivalCount=0 }
        val arrived = arrivalCount >= 3 && o.elapsedMillis - (arrivalSince ?: o.elapsedMillis) >= 5_000L
        // Counts a maneuver as current up to 5 m before its start. With none, it falls back to
        // index 0.
        val mi = leg.maneuvers.indexOfLast { lens[it.beginIndex] <= traveled + 5 }.coerceAtLeast(0)
        val nextMan = leg.maneuvers.getOrNull(mi+1); val remainingLegs = route.legs.drop(legIndex+1)
        // A match within 1 cm of the next vertex moves to that segment, but only while segment + 1
        // stays a valid index for the bearing.
        val segment = match?.let { if (it.segmentIndex + 1 < leg.geometry.lastIndex && lens[it.segmentIndex + 1] - it.along < 0.01) it.segmentIndex + 1 else it.segmentIndex }
        val completed = route.legs.take(legIndex).sumOf { it.distanceMeters } + leg.distanceMeters * legFraction
        val remTotal = legRemaining + remainingLegs.sumOf { it.distanceMeters }
        val remTime = (1-legFraction)*leg.durationSeconds + remainingLegs.sumOf { it.durationSeconds }
        val mdist = if (nextMan != null) (lens[nextMan.beginIndex]-traveled).coerceAtLeast(0.0) else legRemaining
        // Off-route has priority over poor GPS, which has priority over at-stop. Speed limits
        // outside 1..254 become null.
        progress = NavigationProgress(legIndex,mi,completed,remTotal,remTime,mdist,when { off -> RouteStatus.OFF_ROUTE; !onRoute -> RouteStatus.POOR_GPS; arrived -> RouteStatus.AT_STOP; else -> RouteStatus.ACTIVE }, o, if (onRoute && match != null) match.point else null, match?.distance, leg.speedLimits.firstOrNull { onRoute && segment!=null && segment in it.beginIndex until it.endIndex }?.limitKph?.takeIf { it in 1..254 },
            if (onRoute) roadBearing(leg.geometry[segment!!], leg.geometry[segment + 1]) else progress.courseDegrees)
        return progress
    }

    fun confirmStop(): NavigationProgress {
        // Only the last leg leads to ARRIVED. Any other leg restarts at zero distance and waits
        // for a fix.
        if (legIndex == route.legs.lastIndex) progress = progress.copy(remainingMeters = 0.0, remainingSeconds = 0.0, status = RouteStatus.ARRIVED)
        else { legIndex++; traveled = 0.0; arrivalCount=0; arrivalSince=null; offCount=0; offSince=null; progress = progress.copy(legIndex=legIndex, maneuverIndex=0, status=RouteStatus.WAITING_FOR_GPS, speedLimitKph=null) }
        return progress
    }
    /**
     * Only fires when there has been no fix yet, or the last one is more than 15 s older than now.
     */
    fun markStale(now: Long): NavigationProgress { if (progress.status !in listOf(RouteStatus.ENDED, RouteStatus.ARRIVED) && (progress.raw == null || now - progress.raw!!.elapsedMillis > 15_000)) progress = progress.copy(status = RouteStatus.STALE_GPS, speedLimitKph = null); return progress }
    fun end() { progress = progress.copy(status = RouteStatus.ENDED) }
}
