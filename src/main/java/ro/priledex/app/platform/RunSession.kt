/*
 * Runs a session either by simulating it or by collecting live location observations through
 * LocationCollector, suspending meanwhile.
 */
package ro.priledex.app.platform

import ro.priledex.domain.NavigationSession

internal suspend fun NavigationService.runSession(saved: NavigationSession) {
    if (saved.simulation) {
        simulate(saved)
    } else {
        locations.observations().collect(LocationCollector(this))
    }
}
