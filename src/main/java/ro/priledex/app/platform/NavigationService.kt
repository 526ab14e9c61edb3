package ro.priledex.app.platform

import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ro.priledex.app.data.LocalStore
import ro.priledex.app.data.NavApi
import ro.priledex.domain.LocationObservation
import ro.priledex.domain.NavigationSession

@AndroidEntryPoint
class NavigationService : Hilt_NavigationService() {
    @Inject lateinit var api: NavApi
    @Inject lateinit var locations: LocationSource
    @Inject lateinit var store: LocalStore
    @Inject lateinit var runtime: NavigationRuntime
    @Inject lateinit var connection: ConnectionSource
    var connected = true
    var lastReports = 0L
    var lastShare = 0L
    var alertSound = true
    var mappedHazards = true
    var contributeTraffic = false

    override fun onBind(intent: android.content.Intent?) = null
    suspend fun update(o: LocationObservation) = Unit
    suspend fun simulate(saved: NavigationSession) = Unit
    suspend fun maybeRecover() = Unit
    suspend fun stopNavigation() = Unit
}
