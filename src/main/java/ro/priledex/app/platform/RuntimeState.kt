/*
 * Holds one immutable snapshot of navigation runtime state, from the active session and its
 * progress to alerts, reports, connectivity and drive sharing. Because it is a data class, a
 * changed state is made with copy.
 */
package ro.priledex.app.platform

import ro.priledex.app.data.DriveShare
import ro.priledex.domain.IncidentReport
import ro.priledex.domain.NavigationProgress
import ro.priledex.domain.NavigationSession
import ro.priledex.domain.RouteAlert

/**
 * The defaults describe an idle start: no session or progress, voice on, connected, no sharing or
 * share error, and not rerouting.
 */
data class RuntimeState(
    val session: NavigationSession? = null,
    val progress: NavigationProgress? = null,
    val message: String? = null,
    val voice: Boolean = true,
    val reports: List<IncidentReport> = emptyList(),
    val alert: RouteAlert? = null,
    val connected: Boolean = true,
    val sharing: DriveShare? = null,
    val shareError: Boolean = false,
    val rerouting: Boolean = false,
)
